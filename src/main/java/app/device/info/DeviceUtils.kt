/*
 * Static helpers for an Android app that read device, window and app state and convert it into
 * forms other code consumes. updateWindowMetrics finds the hosting Activity through findActivity,
 * measures its window and sends the size and density to the renderer. collectDeviceInfo builds a
 * SystemInfo snapshot, keeping the module set in CommonUtils.cachedModules so it is resolved only
 * on the first call. The other methods are independent: stream and file copying, gzip and bitmap
 * output, JSON conversion, error packing, and Bundle, Cursor and media-picker compatibility
 * lookups.
 */
package app.device.info

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.WindowManager
import bundles.BundleCompatApi34
import channel.ChannelException
import common.CommonUtils
import compat.ContextCompatHelper
import compat.SdkExtensionsCompat
import compat.WindowInsetsCalculator
import core.AppInfoRegistry
import core.DefaultSdkModule
import core.LibraryInfo
import core.SystemInfo
import display.DisplayMetricsTarget
import identity.DeviceIdProvider
import insets.InsetsBuilderApi29
import insets.InsetsBuilderApi30
import insets.InsetsBuilderApi34
import insets.InsetsBuilderBase
import insets.WindowInsetsValue
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.Arrays
import java.util.ServiceConfigurationError
import java.util.zip.GZIPOutputStream
import kotlin.math.min
import misc.MiscUtils
import modules.SdkModule
import org.json.JSONArray
import org.json.JSONObject
import picker.MediaSelectionOptions
import platform.PlatformInfo
import render.RendererHost
import results.ParcelableResult

/**
 * Base type whose only instance members are the two overridable switches below; all real work
 * lives in the companion's static helpers.
 */
abstract class DeviceUtils {

    /**
     * Does nothing here; a subclass must override it for the flag to have any effect.
     */
    open fun setDebugEnabled(enabled: Boolean) {
    }

    /**
     * Does nothing here, like setDebugEnabled, unless a subclass overrides it.
     */
    open fun setTracingEnabled(enabled: Boolean) {
    }

    companion object {
        @JvmStatic
        fun addSessionStates(sharedPreferencesEditor: SharedPreferences.Editor, list: List<*>) {
            // Stores the list as one JSON array string under "session_states"; nothing is saved
            // until the caller calls apply() or commit() on the editor.
            sharedPreferencesEditor.putString("session_states", CommonUtils.toJsonArray(list).toString())
        }

        @JvmStatic
        fun updateWindowMetrics(context: Context, platformIf: DisplayMetricsTarget) {
            // Unwraps the context to an Activity; when there is none, the whole method does
            // nothing.
            val activity = findActivity(context)
            if (activity != null) {
                // On API 30 and above the bounds come from the maximum window metrics; on older
                // releases the real display size is used as a rectangle anchored at 0,0.
                val windowBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val mgr = ContextCompatHelper.getWindowManager(activity) as WindowManager
                    mgr.maximumWindowMetrics.bounds
                } else {
                    val mgr = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = mgr.defaultDisplay
                    val point = Point()
                    display.getRealSize(point)
                    Rect(0, 0, point.x, point.y)
                }

                val windowInsets: WindowInsetsValue
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    windowInsets = WindowInsetsCalculator.instance.computeInsets(activity)
                } else {
                    windowInsets = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        InsetsBuilderApi34()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        InsetsBuilderApi30()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        InsetsBuilderApi29()
                    } else {
                        InsetsBuilderBase()
                    }).build()
                }

                val left: Int = windowBounds.left
                val top: Int = windowBounds.top
                val right: Int = windowBounds.right
                val bottom: Int = windowBounds.bottom
                // These checks throw IllegalArgumentException for an inverted rectangle before any
                // width or height is taken from it.
                require(left <= right) { "Left must be less than or equal to right, left: $left, right: $right" }
                require(top <= bottom) { "top must be less than or equal to bottom, top: $top, bottom: $bottom" }

                // For bounds 0,0,1080,2400 this gives a width of 1080 and a height of 2400, in
                // pixels.
                val width = Rect(left, top, right, bottom).width().toFloat()
                val height = Rect(left, top, right, bottom).height().toFloat()
                // Density comes from the passed context's resources, not from the Activity that
                // was found.
                val density = context.resources.displayMetrics.density

                // The cast throws ClassCastException if the target is not a RendererHost; the
                // metrics are always sent for the default display.
                val flutterPlugin = platformIf as RendererHost
                flutterPlugin.flutterJNI.updateDisplayMetrics(Display.DEFAULT_DISPLAY, width, height, density)
            }
        }

        /**
         * Check that the given float is not NaN or infinite.
         *
         * @param value value to check.
         * @param name  parameter name.
         */
        @JvmStatic
        fun checkFinite(value: Float, name: String) {
            if (java.lang.Float.isNaN(value)) {
                throw IllegalArgumentException("$name must not be NaN")
            }
            if (java.lang.Float.isInfinite(value)) {
                throw IllegalArgumentException("$name must not be infinite")
            }
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: RuntimeException) {
                    throw e
                } catch (ignore: Exception) {
                    // ignore
                }
            }
        }

        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            // An IntArray is widened into a new LongArray; a LongArray comes back as the same
            // instance, and any other type or null returns null.
            if (serializable is IntArray) {
                val longArray = LongArray(serializable.size)
                for (i in serializable.indices) {
                    longArray[i] = serializable[i].toLong()
                }
                return longArray
            } else if (serializable is LongArray) {
                return serializable
            }
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
            // Copies in 8 KiB chunks until read() reports end of stream; neither stream is flushed
            // or closed here.
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val count = inputStream.read(buffer)
                if (count == -1) break
                outputStream.write(buffer, 0, count)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyBytes(input: DataInputStream, output: DataOutputStream, bytes: Int) {
            val buffer = ByteArray(8 * 1024) // 8k buffer
            var remaining = bytes

            while (remaining > 0) {
                val toReadCount: Int = min(remaining, buffer.size)
                // Each read asks for at most the rest of the count: 20000 bytes are read as 8192,
                // 8192 and 3616.
                val read = input.read(buffer, 0, toReadCount)

                // Check if we read too few bytes from the inputstream.
                if (read != toReadCount) {
                    throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.");
                }

                remaining -= read;

                output.write(buffer, 0, read);
            }
        }

        @JvmStatic
        fun collectDeviceInfo(context: Context): SystemInfo {
            val bundleId = AppInfoRegistry.getAppInfo().bundleId
            val buildNumber = AppInfoRegistry.getAppInfo().buildNumber
            val appVersion = AppInfoRegistry.getAppInfo().appVersion
            val buildType = AppInfoRegistry.getAppInfo().buildType
            val flavor = AppInfoRegistry.getAppInfo().flavor
            val platform = PlatformInfo.platformName
            val model = Build.MODEL
            val deviceId = DeviceIdProvider.getDeviceId(context)
            val manufacturer = Build.MANUFACTURER
            val osVersion = Build.VERSION.SDK_INT.toString()
            val memoryInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(memoryInfo)
            // The app counts as in the background unless its process importance is foreground or
            // visible.
            val inBackground = !(memoryInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || memoryInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
            val orientation: String = try {
                MiscUtils.getOrientation(context)
            } catch (e: Exception) {
                "UNKNOWN"
            }
            val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // A device counts as an emulator when the product is one of the SDK names or when
            // ANDROID_ID is null.
            val isEmulator: Boolean =
                "sdk" == Build.PRODUCT || "google_sdk" == Build.PRODUCT || androidId == null
            val tags: String? = Build.TAGS
            // Rooted is true if the Superuser APK exists, or, on a non-emulator, if the build tags
            // contain "test-keys" or the su binary exists.
            val isRooted: Boolean =
                (!isEmulator && tags != null && tags.contains("test-keys"))
                    || File("/system/app/Superuser.apk").exists()
                    || (!isEmulator && File("/system/xbin/su").exists())
            val additionalInfo: Map<String, String> = buildMap {
                val board: String = Build.BOARD
                put("board", board)
                val brand: String = Build.BRAND
                put("brand", brand)
                // All supported ABIs are joined into one string, for example "arm64-v8a,
                // armeabi-v7a".
                val cpuABI: String = TextUtils.join(", ", Build.SUPPORTED_ABIS)
                put("cpuABI", cpuABI)
                val device: String = Build.DEVICE
                put("device", device)
                put("manufacturer", manufacturer)
                put("model", model)
                put("cpuCount", Runtime.getRuntime().availableProcessors().toString())
                put("osVersionSdkInt", Build.VERSION.SDK_INT.toString())
                val osVersionRelease: String = Build.VERSION.RELEASE
                put("osVersionRelease", osVersionRelease)
                val procName: String = CommonUtils.getProcessName(context)
                var processName: String? = procName
                val packageName: String = context.packageName
                // The process name is omitted for the main process; for a package "my.app" and
                // process "my.app:sync", ':' sits at index 6, the package length, so only ":sync"
                // is stored.
                if (procName == packageName) {
                    processName = null
                } else {
                    val separatorIndex: Int = procName.indexOf(':')
                    if (separatorIndex == packageName.length && procName.startsWith(packageName)) {
                        processName = procName.substring(separatorIndex)
                    }
                }
                if (processName != null) {
                    put("processName", processName)
                }
                // The safe cast leaves the operator name out when no telephony service is
                // available.
                val telephonyManager: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val networkOperatorName: String? = telephonyManager?.networkOperatorName
                if (networkOperatorName != null) {
                    put("operatorName", networkOperatorName)
                }
                val packageManager = context.packageManager
                // API 30 and above read the installer from the install source info; older releases
                // use the older installer lookup.
                val installerPackageName: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    packageManager.getInstallSourceInfo(packageName).installingPackageName
                } else {
                    packageManager.getInstallerPackageName(packageName)
                }

                if (installerPackageName != null) {
                    put("installer", installerPackageName)
                }
            }

            // Modules are resolved once and cached for later calls
            var sdkModules: Set<SdkModule>? = CommonUtils.cachedModules
            if (sdkModules == null) {
                // Any Throwable raised while building the iterator is rethrown as
                // ServiceConfigurationError.
                val iterator: Iterator<SdkModule> = try {
                    Arrays.asList<SdkModule>(DefaultSdkModule()).iterator()
                } catch (e: Throwable) {
                    throw ServiceConfigurationError(e.message, e)
                }
                sdkModules = buildSet {
                    while (iterator.hasNext()) {
                        add(iterator.next())
                    }
                }
                CommonUtils.cachedModules = sdkModules
            }
            // Every module maps to a LibraryInfo with the same fixed values, so the set of
            // libraries does not depend on which modules were found.
            val libraries: Set<LibraryInfo> = sdkModules.map {
                LibraryInfo("ru.ok.tracer", "1.4.0", null, "release")
            }.toSet()

            return SystemInfo(bundleId, buildNumber, appVersion, buildType, flavor, platform, model, deviceId, manufacturer, osVersion, inBackground, orientation, isRooted, additionalInfo, libraries)
        }

        @JvmStatic
        tailrec fun findActivity(context: android.content.Context?): android.app.Activity? {
            if (context == null) return null
            if (context is android.app.Activity) return context
            if (context is android.content.ContextWrapper) return findActivity(context.baseContext)
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        fun gzipFileToBytes(fileToBeGzipped: File): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val gzipOutputStream: OutputStream = GZIPOutputStream(byteArrayOutputStream)
            try {
                val fileInputStream = FileInputStream(fileToBeGzipped)
                // use() closes the file stream even when copying fails, before the finally block
                // closes the gzip stream.
                fileInputStream.use { fis ->
                    copyStream(fis, gzipOutputStream)
                }
            } finally {
                // The gzip stream must be closed before reading the bytes, since close() writes the
                // trailer; without it the result is truncated. Closing on failure frees the deflater.
                gzipOutputStream.close()
            }
            return byteArrayOutputStream.toByteArray()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun saveBitmap(bitmap: Bitmap, destinationFile: File, format: Int, compressQuality: Int) {
            // The file is opened in overwrite mode, so an existing file is truncated before the
            // bitmap is written.
            val out = FileOutputStream(destinationFile, false)
            try {
                bitmap.compress(
                    (when (format) {
                        0 -> Bitmap.CompressFormat.JPEG
                        1 -> Bitmap.CompressFormat.PNG
                        2 -> Bitmap.CompressFormat.WEBP
                        else -> Bitmap.CompressFormat.JPEG
                    }),
                    compressQuality,
                    out
                )
                out.flush()
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                out.close()
            }
        }

        @JvmStatic
        fun toJsonValue(value: Any?): Any? {
            if (value == null) {
                return JSONObject.NULL
            }

            // if the value is already JSON-compatible, we'll simply return it as-is
            if (value is JSONArray || value is JSONObject || value == JSONObject.NULL) {
                return value
            }

            return try {
                when {
                    value is Collection<*> -> {
                        val array = JSONArray()
                        for (entry in value) {
                            array.put(toJsonValue(entry))
                        }
                        array
                    }

                    // Reflection reads the array, so primitive arrays such as IntArray work as
                    // well as object arrays.
                    value::class.java.isArray -> {
                        val array = JSONArray()
                        val length = java.lang.reflect.Array.getLength(value)
                        for (i in 0 until length) {
                            array.put(toJsonValue(java.lang.reflect.Array.get(value, i)))
                        }
                        array
                    }

                    value is Map<*, *> -> {
                        val jsonObject = JSONObject()
                        for ((key, value) in value) {
                            // A non-String key throws ClassCastException, which the catch below
                            // turns into a null result for the entire map.
                            jsonObject.put(key as String, toJsonValue(value))
                        }
                        jsonObject
                    }

                    // supported by JSONObject
                    value is Boolean ||
                        value is Byte ||
                        value is Char ||
                        value is Double ||
                        value is Float ||
                        value is Int ||
                        value is Long ||
                        value is Short ||
                        value is String -> value

                    // Other types from java.* packages are stored as their toString() text; a
                    // class with no package throws here and ends in null.
                    value::class.java.getPackage().name.startsWith("java.") ->
                        value.toString()

                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun getErrorDetails(exception: Throwable): ArrayList<Any?> {
            val details: ArrayList<Any?> = ArrayList(3)
            if (exception is ChannelException) {
                details.add(exception.code)
                details.add(exception.message)
                details.add(null)
            } else {
                details.add(exception.toString())
                details.add(exception.javaClass.simpleName)
                details.add(
                    "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                        exception
                    )
                )
            }
            return details
        }

        /**
         * Retrieves the column index for the given column name. If the column is not found, looks it up again wrapped in backticks.
         */
        @JvmStatic
        fun getColumnIndexSafe(cursor: Cursor, columnName: String): Int {
            val idx = cursor.getColumnIndex(columnName)
            // If the backtick-wrapped name is also missing, getColumnIndexOrThrow throws
            // IllegalArgumentException.
            return if (idx >= 0) idx else cursor.getColumnIndexOrThrow("`$columnName`")
        }

        @JvmStatic
        fun getPickImagesLimit(pickOptions: MediaSelectionOptions): Int {
            val requestedLimit: Long? = pickOptions.limit
            val maxLimit =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensionsCompat.getExtensionVersion() >= 2)) {
                    MediaStore.getPickImagesMaxLimit()
                } else {
                    Int.MAX_VALUE
                }

            // With a maximum of 100, a limit of 5 gives 5, while a limit of 200 or no limit gives
            // 100.
            return if (requestedLimit == null || requestedLimit >= maxLimit) {
                maxLimit
            } else {
                // The limit here is below maxLimit, which is itself an Int, so toIntExact cannot
                // overflow.
                Math.toIntExact(requestedLimit)
            }
        }

        @JvmStatic
        fun getParcelableCompat(key: String, bundle: Bundle): Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            BundleCompatApi34.getParcelable(key, bundle)
        } else {
            bundle.getParcelable<Parcelable>(key) as? ParcelableResult
        }
    }
}
