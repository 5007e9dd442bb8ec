/*
 * Holds a shared SDK module cache and two helpers: the current process's name, and a list wrapped
 * as a JSON array.
 */
package common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import modules.SdkModule
import org.json.JSONArray

object CommonUtils {
    /** The SDK modules, null until DeviceUtils.collectDeviceInfo resolves them. */
    @JvmStatic
    var cachedModules: Set<SdkModule>? = null

    @JvmStatic
    fun getProcessName(context: Context): String {
        // Application.getProcessName exists from API 28 (P) on, so earlier releases search the
        // running processes instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // first throws NoSuchElementException if no running process has this pid.
        return activityManager.runningAppProcesses.first { it.pid == pid }.processName
    }

    @JvmStatic
    fun toJsonArray(list: List<*>): JSONArray = JSONArray(list)
}
