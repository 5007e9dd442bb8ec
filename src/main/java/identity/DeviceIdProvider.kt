package identity

import android.content.Context
import java.util.UUID

object DeviceIdProvider {
    private const val PREFERENCES_NAME = "app.device.info"
    private const val DEVICE_ID_KEY = "device_id"

    /** A random id made on the first call and kept in the app's SharedPreferences. */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Reuses the stored id, so the id stays the same across calls and restarts.
        preferences.getString(DEVICE_ID_KEY, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        // apply writes to disk later, but the next read already sees the new value in memory.
        preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply()
        return deviceId
    }
}
