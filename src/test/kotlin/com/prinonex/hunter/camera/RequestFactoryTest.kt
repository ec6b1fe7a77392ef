/*
 * Checks the CaptureRequests that RequestFactory builds on a Robolectric camera "0" whose
 * characteristics are the two-illuminant set from twoIlluminants, with a WhiteBalance taken from
 * those same characteristics. Before each test, openCamera registers and opens that camera, then
 * idles the main looper so onOpened has assigned device before any build call. Each test makes
 * capabilities with testCaps, calls build and checks keys through assertRequest, where an expected
 * null means the key must stay unset.
 */
package com.prinonex.hunter.camera

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata.*
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureRequest.*
import android.hardware.camera2.params.TonemapCurve
import android.os.Handler
import android.os.Looper
import android.util.Range
import androidx.test.core.app.ApplicationProvider
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.WbMode
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestFactoryTest {
    private val chars = twoIlluminants()
    private val wb = WhiteBalance.from(chars)!!
    private lateinit var device: CameraDevice
    /**
     * An 8 s sub-exposure in nanoseconds; the tests expect it as the frame duration and, for light
     * frames, as the exposure time.
     */
    private val sub = 8_000_000_000L

    @Before
    fun openCamera() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val manager = app.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", chars)
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { device = camera }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }, Handler(Looper.getMainLooper()))
        // The open callback is posted to the main looper, so without this idle device would stay
        // uninitialised and the lateinit read would throw.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast to Key<Any> only lets get return Any?; a key the request never set reads as null,
     * so pairing a key with null asserts that it is absent. The key's name labels any failure.
     */
    private fun assertRequest(r: CaptureRequest, vararg expected: Pair<Key<*>, Any?>) = expected.forEach { (k, v) ->
        @Suppress("UNCHECKED_CAST")
        assertEquals(k.name, v, r.get(k as Key<Any>))
    }

    @Test
    fun lightFrameIsFullyManualWithKelvinFromTheModel() {
        // Advertising the high-quality hot-pixel mode is what makes HOT_PIXEL_MODE appear; with
        // testCaps' empty default it stays null, as the third test checks.
        val caps = testCaps(hotPixelModes = intArrayOf(HOT_PIXEL_MODE_HIGH_QUALITY))
        val factory = RequestFactory(caps, wb)
        assertTrue(factory.kelvinSupported)
        val settings = ShootSettings(iso = 1600, focusDiopters = 0.3f, wbMode = WbMode.KELVIN, kelvin = 3200)
        val r = factory.build(device, emptyList(), settings, sub, tag = "light-7")
        assertEquals("light-7", r.tag)
        // The curve points (0,0) and (1,1) as input/output pairs form an identity tone curve, and
        // gains and transform must equal the model's own forKelvin(3200) result.
        val (m, linear) = wb.forKelvin(3200) to floatArrayOf(0f, 0f, 1f, 1f)
        assertRequest(
            r, SENSOR_EXPOSURE_TIME to sub, SENSOR_FRAME_DURATION to sub, SENSOR_SENSITIVITY to 1600,
            CONTROL_AE_MODE to CONTROL_AE_MODE_OFF, CONTROL_AF_MODE to CONTROL_AF_MODE_OFF, LENS_FOCUS_DISTANCE to 0.3f,
            FLASH_MODE to FLASH_MODE_OFF, CONTROL_VIDEO_STABILIZATION_MODE to CONTROL_VIDEO_STABILIZATION_MODE_OFF,
            CONTROL_AWB_MODE to CONTROL_AWB_MODE_OFF, COLOR_CORRECTION_MODE to COLOR_CORRECTION_MODE_TRANSFORM_MATRIX,
            COLOR_CORRECTION_GAINS to m.gains, COLOR_CORRECTION_TRANSFORM to m.transform,
            TONEMAP_MODE to TONEMAP_MODE_CONTRAST_CURVE, TONEMAP_CURVE to TonemapCurve(linear, linear, linear),
            NOISE_REDUCTION_MODE to NOISE_REDUCTION_MODE_HIGH_QUALITY, EDGE_MODE to EDGE_MODE_OFF,
            HOT_PIXEL_MODE to HOT_PIXEL_MODE_HIGH_QUALITY,
        )
    }

    @Test
    fun darkFrameUsesTheShortestExposureFlooredAt100usButKeepsTheFrameDuration() {
        // A 13 µs minimum is floored to 100 µs, while a 250 µs minimum is used as is; the frame
        // duration stays at sub either way.
        for ((lower, expected) in listOf(13_000L to 100_000L, 250_000L to 250_000L)) {
            val caps = testCaps(exposureNs = Range(lower, 10_000_000_000L))
            val r = RequestFactory(caps, wb).build(device, emptyList(), ShootSettings(), sub, dark = true)
            assertRequest(r, SENSOR_EXPOSURE_TIME to expected, SENSOR_FRAME_DURATION to sub, CONTROL_AE_MODE to CONTROL_AE_MODE_OFF)
        }
    }

    @Test
    fun autoWbOrKelvinWithoutModelOrPostProcessingUsesAwbAndOptionalControlsStayUnset() {
        val plain = testCaps(manualPostProcessing = false, minFocusDiopters = 0f)
        val kelvin = ShootSettings(wbMode = WbMode.KELVIN, focusDiopters = 0.3f)
        // Three ways to lose manual colour: no manual post-processing, no WhiteBalance model, or
        // AUTO requested with a model present. Each must fall back to AUTO white balance with no
        // gains, transform or hot-pixel mode.
        val cases = listOf(RequestFactory(plain, wb) to kelvin, RequestFactory(testCaps(), null) to kelvin,
            RequestFactory(testCaps(), wb) to kelvin.copy(wbMode = WbMode.AUTO))
        for ((factory, settings) in cases) {
            assertRequest(
                factory.build(device, emptyList(), settings, sub), CONTROL_AWB_MODE to CONTROL_AWB_MODE_AUTO,
                COLOR_CORRECTION_GAINS to null, COLOR_CORRECTION_TRANSFORM to null, HOT_PIXEL_MODE to null,
            )
        }
        // kelvinSupported needs both manual post-processing and a model; either one missing makes
        // it false.
        assertFalse(RequestFactory(plain, wb).kelvinSupported || RequestFactory(testCaps(), null).kelvinSupported)
        assertRequest( // no tone curve without post-processing, no focus distance on a fixed-focus lens
            RequestFactory(plain, wb).build(device, emptyList(), kelvin, sub),
            TONEMAP_MODE to null, LENS_FOCUS_DISTANCE to null, CONTROL_AF_MODE to CONTROL_AF_MODE_OFF,
        )
    }
}
