/*
 * A concrete SdkModule that adds no members of its own.
 */
package core

import modules.SdkModule

class DefaultSdkModule : SdkModule
