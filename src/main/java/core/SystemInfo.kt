/*
 * Describes the app and the device as collectDeviceInfo reports them: app build fields first, then
 * device, runtime state, extra key-value info and libraries.
 */
package core

data class SystemInfo(
    val bundleId: String,
    val buildNumber: Long,
    val appVersion: String,
    val buildType: String,
    val flavor: String,
    val platform: String,
    val model: String,
    val deviceId: String,
    val manufacturer: String,
    val osVersion: String,
    val inBackground: Boolean,
    val orientation: String,
    val isRooted: Boolean,
    val additionalInfo: Map<String, String>,
    val libraries: Set<LibraryInfo>
)

/**
 * There is one entry per library, and its revision and build variant may be absent.
 */
data class LibraryInfo(val name: String, val version: String, val revision: String?, val buildVariant: String?)
