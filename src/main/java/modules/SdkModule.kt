/*
 * A marker interface for SDK modules that declares no members.
 */
package modules

interface SdkModule
