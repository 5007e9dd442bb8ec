/*
 * Runs each DeviceUtils helper once under Robolectric and prints what it returns, so the results
 * can be read rather than asserted. Setup comes first, because collectDeviceInfo reports the
 * registered AppInfo and the install source. A fully set-up activity supplies window metrics for
 * updateWindowMetrics. After that, the steps are independent of each other and share only the
 * application context.
 */
package app.device.info

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import channel.ChannelException
import core.AppInfo
import core.AppInfoRegistry
import display.DisplayMetricsTarget
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.zip.GZIPInputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import picker.MediaSelectionOptions
import render.RendererEngine
import render.RendererHost
import results.ParcelableResult

/** The library's start: does the host's and the app's part, then runs each job once and prints its result. */
@RunWith(RobolectricTestRunner::class)
class DeviceUtilsExample {
    /**
     * Takes both roles, metrics target and renderer host, so updateWindowMetrics reports into the
     * engine whose last metrics are printed.
     */
    private class Platform : DisplayMetricsTarget, RendererHost {
        override val flutterJNI = RendererEngine()
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Registered before anything else, because collectDeviceInfo reports these app fields and
        // AppInfoRegistry throws while nothing is registered.
        AppInfoRegistry.register(AppInfo(context.packageName, 42, "1.2.0", "release", "full"))
        // Gives collectDeviceInfo an installer to report under the installer key of
        // additionalInfo.
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        // setup drives the activity through create, start and resume, so it has a window whose
        // metrics can be read.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        println("collectDeviceInfo: ${DeviceUtils.collectDeviceInfo(context)}")

        val platform = Platform()
        DeviceUtils.updateWindowMetrics(activity, platform)
        println("updateWindowMetrics: ${platform.flutterJNI.lastDisplayMetrics}")
        // The activity has to be found behind the ContextWrapper around it.
        println("findActivity: ${DeviceUtils.findActivity(ContextWrapper(activity))}")

        val preferences = context.getSharedPreferences("example", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // The mixed list is stored as one JSON text under session_states, here expected as
        // ["started",1,true].
        DeviceUtils.addSessionStates(editor, listOf("started", 1, true))
        // Nothing reaches the preferences until the editor is applied.
        editor.apply()
        println("addSessionStates: ${preferences.getString("session_states", null)}")

        // As the test shows for its own case, a BigDecimal is written as a JSON string, and a null
        // inside a list stays JSON null.
        println("toJsonValue: ${DeviceUtils.toJsonValue(mapOf("list" to listOf(1, null), "array" to intArrayOf(2, 3), "price" to BigDecimal("9.99")))}")

        val copied = ByteArrayOutputStream()
        DeviceUtils.copyStream(ByteArrayInputStream("copyStream".toByteArray()), copied)
        println("copyStream: $copied")
        val bytesOut = ByteArrayOutputStream()
        // Requests 9 of the input's 10 bytes, which leaves the trailing exclamation mark unread.
        DeviceUtils.copyBytes(DataInputStream(ByteArrayInputStream("copyBytes!".toByteArray())), DataOutputStream(bytesOut), 9)
        println("copyBytes: $bytesOut")

        // The IOException thrown by close is swallowed, while the test shows that unchecked
        // exceptions still propagate.
        DeviceUtils.closeQuietly(Closeable { throw IOException("close failed") })
        println("closeQuietly: swallowed an IOException from close()")

        val file = File.createTempFile("example", ".txt").apply { writeText("gzip me, gzip me") }
        // The 16-byte text gzips to more than 16 bytes, because gzip alone adds a 10-byte header
        // and an 8-byte trailer.
        val gzipped = DeviceUtils.gzipFileToBytes(file)
        println("gzipFileToBytes: ${gzipped.size} bytes, gunzipped: ${GZIPInputStream(ByteArrayInputStream(gzipped)).readBytes().decodeToString()}")

        val png = File.createTempFile("example", ".png")
        // Decoding the written file afterwards should give back 12x7.
        DeviceUtils.saveBitmap(Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888), png, 1, 100)
        val decoded = BitmapFactory.decodeFile(png.path)
        println("saveBitmap: ${png.length()} bytes, decoded ${decoded.width}x${decoded.height}")

        // A ChannelException yields its code, its message and a null third entry.
        println("getErrorDetails: ${DeviceUtils.getErrorDetails(ChannelException("busy", "Channel busy"))}")
        // Other exceptions yield their text, their simple class name and then a long trace string,
        // so only the first two entries are printed.
        println("getErrorDetails: ${DeviceUtils.getErrorDetails(IllegalStateException("broken")).take(2)}")

        // The second column is stored with backticks, so the lookup for the bare name order has to
        // find it under that quoted form.
        val cursor = MatrixCursor(arrayOf("name", "`order`")).apply { close() }
        println("getColumnIndexSafe: name=${DeviceUtils.getColumnIndexSafe(cursor, "name")}, order=${DeviceUtils.getColumnIndexSafe(cursor, "order")}")

        // A request of 5 is kept while it is under MediaStore's maximum, and null gives the
        // maximum itself.
        println("getPickImagesLimit: ${DeviceUtils.getPickImagesLimit(MediaSelectionOptions(5))} of ${DeviceUtils.getPickImagesLimit(MediaSelectionOptions(null))}")

        val bundle = Bundle().apply {
            putParcelable("result", ParcelableResult())
            putParcelable("other", Bundle())
        }
        // Only the ParcelableResult comes back; the Bundle stored under other gives null.
        println("getParcelableCompat: result=${DeviceUtils.getParcelableCompat("result", bundle)?.javaClass?.simpleName}, other=${DeviceUtils.getParcelableCompat("other", bundle)}")

        // The ints are widened to a LongArray, which prints as [1, 2, 3].
        println("toLongArray: ${DeviceUtils.toLongArray(intArrayOf(1, 2, 3))?.contentToString()}")

        DeviceUtils.checkFinite(1.5f, "scale")
        // NaN makes checkFinite throw IllegalArgumentException, and runCatching captures it so its
        // message can be printed.
        val nanError = runCatching { DeviceUtils.checkFinite(Float.NaN, "scale") }.exceptionOrNull()
        println("checkFinite: 1.5 passes, NaN gives ${nanError?.message}")
    }
}
