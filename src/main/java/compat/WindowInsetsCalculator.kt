/*
 * Reads an activity's current window insets from its window metrics and wraps them in
 * WindowInsetsValue; callers share one instance.
 */
package compat

import android.app.Activity
import insets.WindowInsetsValue

class WindowInsetsCalculator {
    /** The activity's current window insets; needs API 30. */
    fun computeInsets(activity: Activity): WindowInsetsValue =
        WindowInsetsValue(activity.windowManager.currentWindowMetrics.windowInsets)

    companion object {
        @JvmStatic
        val instance = WindowInsetsCalculator()
    }
}
