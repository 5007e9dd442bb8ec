/*
 * Pins down DeviceUtils' behavior under Robolectric, with each test covering one helper or a small
 * group. The assertions spell out the edge cases: a cleared installer, a context with no activity,
 * non-string map keys, short input, unchecked close errors, backticked column names and picker
 * limits. Each test registers or builds what it reads, such as AppInfo, install source info or an
 * activity. Apart from that, the tests share only the application context. The Platform class lets
 * updateWindowMetrics report into an engine whose last update can be read back.
 */
package app.device.info

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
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
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import picker.MediaSelectionOptions
import render.DisplayMetricsUpdate
import render.RendererEngine
import render.RendererHost
import results.ParcelableResult

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    /**
     * The context is taken per test instance, and JUnit creates a new instance for each test.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private class Platform : DisplayMetricsTarget, RendererHost {
        override val flutterJNI = RendererEngine()
    }

    @Test
    fun collectDeviceInfoReportsAppBuildInstallerAndStableDeviceId() {
        val packageName = context.packageName
        // Registered first, because collectDeviceInfo reports these values as its first five
        // fields, followed by the fixed platform name android.
        AppInfoRegistry.register(AppInfo(packageName, 7, "2.0", "debug", "free"))
        val packageManager = shadowOf(context.packageManager)
        // The installer, not the initiator, is what must appear under the installer key of
        // additionalInfo.
        packageManager.setInstallSourceInfo(packageName, "store.initiator", "store.installer")

        val first = DeviceUtils.collectDeviceInfo(context)
        assertEquals(listOf(packageName, 7L, "2.0", "debug", "free", "android"),
            listOf(first.bundleId, first.buildNumber, first.appVersion, first.buildType, first.flavor, first.platform))
        assertEquals(listOf(Build.MODEL, Build.MANUFACTURER, Build.VERSION.SDK_INT.toString()),
            listOf(first.model, first.manufacturer, first.osVersion))
        assertEquals("store.installer", first.additionalInfo["installer"])
        assertFalse(first.additionalInfo.containsKey("processName"))
        // Exactly one library entry is expected, and the second call must report one too, not two.
        assertEquals(1, first.libraries.size)

        // Clearing the install source must drop the installer key rather than store a null.
        packageManager.setInstallSourceInfo(packageName, null, null)
        val second = DeviceUtils.collectDeviceInfo(context)
        assertFalse(second.additionalInfo.containsKey("installer"))
        // The device id must stay the same from one call to the next.
        assertEquals(first.deviceId, second.deviceId)
        assertEquals(1, second.libraries.size)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun updateWindowMetricsSendsMaximumBoundsAndDensityToTheRenderer() {
        val platform = Platform()
        // The application context has no activity behind it, so nothing is sent and the last
        // metrics stay null.
        DeviceUtils.updateWindowMetrics(context, platform)
        assertNull(platform.flutterJNI.lastDisplayMetrics)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity is wrapped on purpose, so it must be found behind the ContextWrapper.
        DeviceUtils.updateWindowMetrics(ContextWrapper(activity), platform)
        val bounds = activity.windowManager.maximumWindowMetrics.bounds
        // The expected update is display 0, the maximum window bounds as floats and density 3f;
        // the maximum bounds are compared, not the current ones.
        val expected = DisplayMetricsUpdate(0, bounds.width().toFloat(), bounds.height().toFloat(), 3f)
        assertEquals(expected, platform.flutterJNI.lastDisplayMetrics)
    }

    @Test
    fun findActivityLooksBehindWrappersOnly() {
        // The activity is built without setup, because findActivity only needs the object.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertSame(activity, DeviceUtils.findActivity(ContextWrapper(activity)))
        // The application is not an Activity and wraps none, so the search gives null.
        assertNull(DeviceUtils.findActivity(context))
    }

    @Test
    fun addSessionStatesStoresTheListAsJsonText() {
        val preferences = context.getSharedPreferences("sessions", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        DeviceUtils.addSessionStates(editor, listOf("resumed", 2))
        editor.apply()
        assertEquals("[\"resumed\",2]", preferences.getString("session_states", null))
    }

    @Test
    fun toJsonValueConvertsNestedValuesAndRejectsNonStringKeys() {
        // Covers a nested list, an object array that holds null, and a BigDecimal.
        val nested = mapOf("list" to listOf(1, listOf("a")), "array" to arrayOf("b", null), "price" to BigDecimal("1.50"))
        // The exact string depends on key order: mapOf and Android's JSONObject both keep
        // insertion order, and the BigDecimal stays the string 1.50 with its trailing zero.
        assertEquals("{\"list\":[1,[\"a\"]],\"array\":[\"b\",null],\"price\":\"1.50\"}", DeviceUtils.toJsonValue(nested).toString())
        // A null input becomes the JSONObject.NULL sentinel, not Kotlin null.
        assertSame(JSONObject.NULL, DeviceUtils.toJsonValue(null))
        // A map with a non-string key yields null rather than throwing.
        assertNull(DeviceUtils.toJsonValue(mapOf(1 to "one")))
    }

    @Test
    fun copyHelpersCopyWhatTheyAreGivenAndCloseQuietlyOnlySwallowsCheckedExceptions() {
        // The 20000 bytes come from a fixed seed, so every run copies the same data.
        val data = Random(1).nextBytes(20000)
        val streamCopy = ByteArrayOutputStream()
        DeviceUtils.copyStream(ByteArrayInputStream(data), streamCopy)
        assertArrayEquals(data, streamCopy.toByteArray())

        val bytesCopy = ByteArrayOutputStream()
        DeviceUtils.copyBytes(DataInputStream(ByteArrayInputStream(data)), DataOutputStream(bytesCopy), data.size)
        assertArrayEquals(data, bytesCopy.toByteArray())

        val shortCopy = ByteArrayOutputStream()
        // Asking for 20 bytes from a 10-byte input must throw, and the next check expects that
        // none of the 10 available bytes were written.
        assertThrows(IOException::class.java) {
            DeviceUtils.copyBytes(DataInputStream(ByteArrayInputStream(data, 0, 10)), DataOutputStream(shortCopy), 20)
        }
        assertEquals(0, shortCopy.size())

        // A checked IOException from close is swallowed, but an unchecked exception passes
        // through.
        DeviceUtils.closeQuietly(Closeable { throw IOException("ignored") })
        assertThrows(IllegalStateException::class.java) {
            DeviceUtils.closeQuietly(Closeable { throw IllegalStateException("rethrown") })
        }
    }

    @Test
    fun gzipFileToBytesAndSaveBitmapWriteReadableFiles() {
        // The 10000 seeded random bytes barely compress, so this checks the round trip, not the
        // size.
        val file = File.createTempFile("plain", ".bin").apply { writeBytes(Random(2).nextBytes(10000)) }
        val gunzipped = GZIPInputStream(ByteArrayInputStream(DeviceUtils.gzipFileToBytes(file))).readBytes()
        assertArrayEquals(file.readBytes(), gunzipped)

        val png = File.createTempFile("bitmap", ".png")
        // Decoding the written PNG must give back the bitmap's 9x4 size.
        DeviceUtils.saveBitmap(Bitmap.createBitmap(9, 4, Bitmap.Config.ARGB_8888), png, 1, 100)
        val decoded = BitmapFactory.decodeFile(png.path)
        assertEquals(listOf(9, 4), listOf(decoded.width, decoded.height))
    }

    @Test
    fun getErrorDetailsSplitsChannelAndOtherExceptions() {
        // A ChannelException maps to its code, its message and null.
        assertEquals(listOf("E1", "failed", null), DeviceUtils.getErrorDetails(ChannelException("E1", "failed")))

        // The exception is given a cause, so the trace string must begin with that cause.
        val error = IllegalStateException("broken", IOException("disk"))
        val details = DeviceUtils.getErrorDetails(error)
        assertEquals(listOf(error.toString(), "IllegalStateException"), details.take(2))
        val trace = details[2] as String
        // The third entry starts with Cause: and the cause's text, then Stacktrace: and the
        // exception's own text; passing trace as the message shows it if the check fails.
        assertTrue(trace, trace.startsWith("Cause: java.io.IOException: disk, Stacktrace: java.lang.IllegalStateException: broken"))
    }

    @Test
    fun getColumnIndexSafeFallsBackToTheBacktickedName() {
        // group is an SQL keyword, so that column is stored quoted in backticks, and the bare name
        // must still find index 1.
        MatrixCursor(arrayOf("id", "`group`")).use { cursor ->
            assertEquals(0, DeviceUtils.getColumnIndexSafe(cursor, "id"))
            assertEquals(1, DeviceUtils.getColumnIndexSafe(cursor, "group"))
            // A name found in neither form throws IllegalArgumentException.
            assertThrows(IllegalArgumentException::class.java) { DeviceUtils.getColumnIndexSafe(cursor, "missing") }
        }
    }

    @Test
    fun getPickImagesLimitCapsAtTheMaximum() {
        val maxLimit = MediaStore.getPickImagesMaxLimit()
        // Null and over-maximum requests are both capped at the maximum, while anything below it
        // is kept, so max - 1 stays max - 1.
        assertEquals(maxLimit, DeviceUtils.getPickImagesLimit(MediaSelectionOptions(null)))
        assertEquals(maxLimit, DeviceUtils.getPickImagesLimit(MediaSelectionOptions(maxLimit + 1L)))
        assertEquals(maxLimit - 1, DeviceUtils.getPickImagesLimit(MediaSelectionOptions(maxLimit - 1L)))
    }

    @Test
    fun getParcelableCompatReturnsOnlyParcelableResults() {
        val result = ParcelableResult()
        val bundle = Bundle().apply {
            putParcelable("result", result)
            // A Parcelable of a different type is stored under a second key.
            putParcelable("other", Bundle())
        }
        assertSame(result, DeviceUtils.getParcelableCompat("result", bundle))
        // A value of the wrong type yields null.
        assertNull(DeviceUtils.getParcelableCompat("other", bundle))
    }

    @Test
    fun toLongArrayWidensIntsAndCheckFiniteRejectsNanAndInfinity() {
        // Widening keeps the sign, so -2 becomes -2L.
        assertArrayEquals(longArrayOf(1, -2), DeviceUtils.toLongArray(intArrayOf(1, -2)))
        val longs = longArrayOf(3)
        // A LongArray is returned as the same instance, not copied.
        assertSame(longs, DeviceUtils.toLongArray(longs))
        // Any other input, such as a string, gives null.
        assertNull(DeviceUtils.toLongArray("text"))

        // NaN and positive infinity both throw IllegalArgumentException, while a plain 0.5 passes
        // without effect.
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.checkFinite(Float.NaN, "x") }
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.checkFinite(Float.POSITIVE_INFINITY, "x") }
        DeviceUtils.checkFinite(0.5f, "x")
    }
}
