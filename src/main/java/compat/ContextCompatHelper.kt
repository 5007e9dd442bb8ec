/*
 * Looks up the WindowManager service by class, which gives null when the context offers none.
 */
package compat

import android.content.Context
import android.view.WindowManager

object ContextCompatHelper {
    @JvmStatic
    fun getWindowManager(context: Context): WindowManager? = context.getSystemService(WindowManager::class.java)
}
