/*
 * Stands in for the phone's rear camera module as CameraManager lists it: the characteristics that
 * the caller gives (sizes, exposure and ISO ranges, focus, capabilities, colour calibration,
 * timestamp source), registered under one id with ShadowCameraManager.addCamera. Frames come from
 * ShadowSensorSession; this file only describes the hardware.
 */
package com.prinonex.hunter.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.ColorSpaceTransform
import android.util.Range
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import kotlin.math.roundToInt

/**
 * A back-facing camera. Every field goes into the characteristics; the defaults describe a small
 * manual camera (160×120 YUV and RAW, 100 µs–1 s, ISO 100–3200, focus down to 10 D).
 */
data class CameraSpec(
    val id: String = "0",
    /** YUV_420_888 output sizes; the app streams the largest, the Hardware Lab the smallest. */
    val yuvSizes: List<Size> = listOf(Size(160, 120), Size(80, 60)),
    /** RAW_SENSOR output size; null leaves RAW out of the capabilities too. */
    val rawSize: Size? = Size(160, 120),
    val exposureRangeNs: Range<Long> = Range(100_000L, 1_000_000_000L),
    val isoRange: Range<Int> = Range(100, 3200),
    val minFocusDiopters: Float = 10f,
    val sensorOrientation: Int = 90,
    val manualSensor: Boolean = true,
    val manualPostProcessing: Boolean = true,
    /** RAW sample value of a saturated photosite (10-bit sensor). */
    val whiteLevel: Int = 1023,
) {
    /** The characteristics CameraManager reports for this camera. */
    fun characteristics(): CameraCharacteristics {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val c = shadowOf(chars)
        val map = StreamConfigurationMapBuilder.newBuilder()
        yuvSizes.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
        rawSize?.let { map.addOutputSize(ImageFormat.RAW_SENSOR, it) }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, listOfNotNull(
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR.takeIf { manualSensor },
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING.takeIf { manualPostProcessing },
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW.takeIf { rawSize != null },
        ).toIntArray())
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposureRangeNs)
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, isoRange)
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        c.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB)
        c.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, whiteLevel)
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocusDiopters)
        c.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE)
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(1.8f))
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.7f))
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
            intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
        c.set(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, intArrayOf(
            CameraMetadata.HOT_PIXEL_MODE_OFF, CameraMetadata.HOT_PIXEL_MODE_FAST, CameraMetadata.HOT_PIXEL_MODE_HIGH_QUALITY))
        // Calibration at standard illuminant A and D65, as WhiteBalance.from and DngCreator read it.
        c.set(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1, CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_A)
        c.set(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2, CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D65.toByte())
        c.set(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1, matrix(1.10, -0.35, -0.12, -0.42, 1.28, 0.14, -0.08, 0.22, 0.58))
        c.set(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2, matrix(0.86, -0.24, -0.09, -0.38, 1.20, 0.19, -0.06, 0.16, 0.64))
        c.set(CameraCharacteristics.SENSOR_FORWARD_MATRIX1, matrix(0.62, 0.25, 0.10, 0.24, 0.72, 0.04, 0.02, 0.12, 0.69))
        c.set(CameraCharacteristics.SENSOR_FORWARD_MATRIX2, matrix(0.65, 0.22, 0.10, 0.27, 0.69, 0.04, 0.03, 0.09, 0.71))
        c.set(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1, matrix(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0))
        c.set(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2, matrix(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0))
        return chars
    }

    /** Registers the camera with the context's CameraManager. */
    fun install(context: Context) {
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics())
    }

    /** Unregisters it: opening it then fails as for a camera that is gone. */
    fun remove(context: Context) {
        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera(id)
    }

    private fun matrix(vararg m: Double) =
        ColorSpaceTransform(IntArray(18) { i -> if (i % 2 == 0) (m[i / 2] * 10_000).roundToInt() else 10_000 })
}
