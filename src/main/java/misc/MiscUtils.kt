/*
 * Names the screen orientation from the current resource configuration.
 */
package misc

import android.content.Context
import android.content.res.Configuration

object MiscUtils {
    /**
     * Any other value, such as an undefined orientation, yields UNKNOWN.
     */
    @JvmStatic
    fun getOrientation(context: Context): String = when (context.resources.configuration.orientation) {
        Configuration.ORIENTATION_PORTRAIT -> "PORTRAIT"
        Configuration.ORIENTATION_LANDSCAPE -> "LANDSCAPE"
        else -> "UNKNOWN"
    }
}
