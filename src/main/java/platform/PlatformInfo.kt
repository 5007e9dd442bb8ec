/*
 * Holds the fixed platform name that collectDeviceInfo reports, as the tests check.
 */
package platform

object PlatformInfo {
    const val platformName = "android"
}
