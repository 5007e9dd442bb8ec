package core

/** The app's own info, as the app registers it at its start. */
data class AppInfo(
    val bundleId: String,
    val buildNumber: Long,
    val appVersion: String,
    val buildType: String,
    val flavor: String
)

object AppInfoRegistry {
    private var appInfo: AppInfo? = null

    /** Called once by the app at its start, before any helper reads the info. */
    @JvmStatic
    fun register(info: AppInfo) {
        appInfo = info
    }

    /**
     * Throws until register has run; a later register replaces the earlier info.
     */
    @JvmStatic
    fun getAppInfo(): AppInfo = appInfo ?: throw IllegalStateException("No app info registered")
}
