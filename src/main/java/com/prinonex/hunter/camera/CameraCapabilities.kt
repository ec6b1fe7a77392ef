/*
 * Gathers a single read-only description of one back-facing camera from Camera2 metadata so that
 * later capture code can size streams and limit manual exposure without querying the camera again.
 * The companion's load picks a camera id through pickRearMainCamera, reads its characteristics
 * once, and fills each field, substituting a fixed default wherever a key is absent. The per-frame
 * exposure ceiling comes from a three-way precedence, and a text label records which source won.
 * The derived properties only turn stored integer codes into labels, so nothing changes after
 * construction.
 */
package com.prinonex.hunter.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.util.Range
import android.util.Size

/**
 * Snapshot of everything the capture loop needs to know about the rear main camera.
 * Built via [load].
 */
data class CameraCapabilities(
    val cameraId: String,
    val isoRange: Range<Int>,
    val advertisedExposureNs: Range<Long>,
    /**
     * Longest per-frame exposure the capture loop will request.
     * [maxSubExposureSource] tells where the value came from.
     */
    val maxSubExposureNs: Long,
    /** Human-readable origin of [maxSubExposureNs]. */
    val maxSubExposureSource: String,
    /**
     * Whether the camera advertises the MANUAL_SENSOR capability.
     */
    val manualSensor: Boolean,
    val manualPostProcessing: Boolean,
    val rawSupported: Boolean,
    /** Largest YUV_420_888 output size (width, height). */
    val yuvSize: Size,
    /** Largest RAW_SENSOR output size, or null when RAW isn't available. */
    val rawSize: Size?,
    val minFocusDiopters: Float,
    val focusCalibration: Int,
    val sensorOrientation: Int,
    val aperture: Float?,
    val focalLengthMm: Float?,
    /** INFO_SUPPORTED_HARDWARE_LEVEL, or -1 when not reported. */
    val hardwareLevel: Int,
    val awbModes: IntArray,
    val hotPixelModes: IntArray,
    /** Motorola vendor exposure range in ns, when the vendor key is present. */
    val vendorExposureRangeNs: LongArray?,
) {
    /**
     * A missing minimum focus distance is stored as 0f, and Camera2 uses 0 to mean fixed focus, so
     * both cases read as no manual focus.
     */
    val manualFocus: Boolean get() = minFocusDiopters > 0f

    /**
     * Any code that matches neither constant falls to "uncalibrated", including the UNCALIBRATED
     * default that load stores when the key is absent.
     */
    val focusCalibrationLabel: String get() = when (focusCalibration) {
        CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED -> "calibrated"
        CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE -> "approximate"
        else -> "uncalibrated"
    }

    /**
     * The -1 that load stores for a missing level maps to "UNKNOWN".
     */
    val hardwareLevelLabel: String get() = when (hardwareLevel) {
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
        CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
        else -> "UNKNOWN"
    }

    companion object {

        /**
         * Per-device measured maximum sub-exposure time, in nanoseconds,
         * keyed by [Build.DEVICE].
         */
        private val MEASURED_MAX_SUB_EXPOSURE_NS: Map<String, Long> = mapOf(
            "hanoip" to 660_000_000L,
        )

        /**
         * Does the Camera2 queries synchronously on the caller's thread and throws if there is no
         * CameraManager, no rear camera or no stream configuration map.
         */
        fun load(context: Context): CameraCapabilities {
            val cm = context.getSystemService(CameraManager::class.java)!!
            val id = pickRearMainCamera(cm)
            val chars = cm.getCameraCharacteristics(id)

            // An absent capabilities array becomes empty, so every membership test below,
            // including MANUAL_SENSOR and RAW, reads false.
            val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

            val yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888)
            // Picks the largest size by pixel area, multiplied as Long. For example, 4000×3000
            // (12,000,000) wins over 3840×2160 (8,294,400).
            val yuvSize = yuvSizes.maxBy { it.width.toLong() * it.height }

            // RAW_SENSOR sizes are only looked up when the RAW capability is advertised.
            val rawSizes = if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW in caps)
                map.getOutputSizes(ImageFormat.RAW_SENSOR) else null
            // rawSize is null when RAW is not advertised or no RAW_SENSOR sizes are listed, and
            // rawSupported below is taken from this null check rather than from the capability
            // flag.
            val rawSize = rawSizes?.maxByOrNull { it.width.toLong() * it.height }

            // If the key is missing the range is 0..0, so the advertised fallback ceiling becomes
            // 0 ns unless a lab or table value is present.
            val advertised = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) ?: Range(0L, 0L)

            // Ceiling resolution order:
            //   1. Value verified on this phone by the Hardware Lab.
            //   2. MEASURED_MAX_SUB_EXPOSURE_NS built-in table.
            //   3. Advertised upper bound.
            val builtInCeilingNs = MEASURED_MAX_SUB_EXPOSURE_NS[Build.DEVICE]
            val labCeilingNs = LabResults.verifiedMaxSubExposureNs(context)
            // The first non-null value wins: lab result, then the built-in table keyed by
            // Build.DEVICE, then the advertised upper bound. For example, on "hanoip" with no lab
            // value the ceiling is 660,000,000 ns (0.66 s), whatever the advertised range says.
            val (ceilingNs, ceilingSource) = when {
                labCeilingNs != null ->
                    labCeilingNs to "measured on this phone (Hardware Lab)"
                builtInCeilingNs != null ->
                    builtInCeilingNs to "measured on ${Build.MODEL} (Hardware Lab sweep)"
                else ->
                    advertised.upper to "advertised by Camera2 (not measured on this phone)"
            }

            return CameraCapabilities(
                cameraId = id,
                // A missing sensitivity range collapses to 100..100, which allows only a single ISO
                // value.
                isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE) ?: Range(100, 100),
                advertisedExposureNs = advertised,
                maxSubExposureNs = ceilingNs,
                maxSubExposureSource = ceilingSource,
                manualSensor = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR in caps,
                manualPostProcessing = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING in caps,
                rawSupported = rawSize != null,
                yuvSize = yuvSize,
                rawSize = rawSize,
                minFocusDiopters = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f,
                focusCalibration = chars.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION)
                    ?: CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED,
                sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90,
                aperture = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.firstOrNull(),
                focalLengthMm = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull(),
                hardwareLevel = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    ?: -1,
                awbModes = chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: intArrayOf(),
                hotPixelModes = chars.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES) ?: intArrayOf(),
                vendorExposureRangeNs = VendorKeys.tryGet(chars, VendorKeys.MOTO_SENSOR_EXPOSURE_RANGE),
            )
        }

        /**
         * Walks cameraIdList in order and keeps the back-facing ids, then returns the first one
         * that lists MANUAL_SENSOR, otherwise the first back-facing id. For example, with rear ids
         * "0" and "2" where only "2" is manual, it returns "2". With no rear camera it throws
         * IllegalStateException.
         */
        private fun pickRearMainCamera(cm: CameraManager): String {
            // Each id's characteristics are fetched once here and again in the selection step, so
            // a camera is queried up to twice.
            val rear = cm.cameraIdList.filter {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            }
            // Prefer a rear camera with manual sensor control, else the first rear camera.
            return rear.firstOrNull { cid ->
                cm.getCameraCharacteristics(cid)
                    .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    ?.let { CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR in it } == true
            } ?: rear.firstOrNull()
                ?: error("No rear camera found")
        }
    }
}
