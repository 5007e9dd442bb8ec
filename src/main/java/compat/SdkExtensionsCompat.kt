package compat

import android.os.Build
import android.os.ext.SdkExtensions

object SdkExtensionsCompat {
    /** The SDK extension version for API 30 (R); needs API 30. */
    @JvmStatic
    fun getExtensionVersion(): Int = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
}
