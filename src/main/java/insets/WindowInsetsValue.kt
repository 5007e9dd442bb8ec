/*
 * Holds window insets, which are null when none were built.
 */
package insets

import android.view.WindowInsets

class WindowInsetsValue(val windowInsets: WindowInsets?)
