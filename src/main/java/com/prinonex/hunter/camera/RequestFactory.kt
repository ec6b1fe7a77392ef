/*
 * Turns shoot settings into one fully manual camera2 request for the given output surfaces. Auto
 * exposure, autofocus, flash, scene mode and stabilization are switched off, while exposure, frame
 * duration, ISO and, where supported, focus distance are set explicitly. White balance is either a
 * fixed Kelvin matrix from the WhiteBalance model or automatic. Tone, noise, edge and hot-pixel
 * processing are set according to what caps reports. Light frames and dark frames come from the
 * same method and share one frame duration.
 */
package com.prinonex.hunter.camera

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.TonemapCurve
import android.view.Surface
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.WbMode

/**
 * Builds the repeating manual capture request for the YUV + RAW targets from
 * [ShootSettings]: AE, AF and stabilization off, explicit exposure and frame
 * duration, optional Kelvin white balance and a linear tone curve.
 *
 * Kelvin WB is applied only when the white-balance model is available and the
 * device supports manual post-processing.
 */
class RequestFactory(
    private val caps: CameraCapabilities,
    private val whiteBalance: WhiteBalance?,
) {

    /** Whether KELVIN can be used on this device (needs the fitted model and manual post-processing). */
    val kelvinSupported: Boolean get() = whiteBalance != null && caps.manualPostProcessing

    /**
     * Builds the capture request from [settings] with the given sub-exposure as
     * frame duration. With [dark], the exposure time drops to the shortest
     * advertised exposure (at least 100 µs) while the frame duration stays at
     * [subExposureNs]. [tag] is attached to the request.
     */
    fun build(
        device: CameraDevice,
        targets: List<Surface>,
        settings: ShootSettings,
        subExposureNs: Long,
        dark: Boolean = false,
        tag: Any? = null,
    ): CaptureRequest {
        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL)
        // The tag comes back on the request passed to onCaptureStarted, onCaptureCompleted and the
        // failure callbacks, which lets a result be matched to the request that produced it; null
        // is allowed.
        builder.setTag(tag)
        for (t in targets) builder.addTarget(t)
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_MANUAL)
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED)
        // Force stabilization off regardless of vendor defaults.
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
        // AE disabled; exposure set manually. Dark frames use the exposure floor.
        val exposureNs = if (dark) {
            // The floor is the device's shortest exposure but never below 100 µs, e.g. a lower
            // bound of 13,000 ns gives 100,000 ns and 250,000 ns stays 250,000 ns.
            caps.advertisedExposureNs.lower.coerceAtLeast(100_000L)
        } else {
            subExposureNs
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs)
        // Frame duration is always the sub-exposure, also for dark frames.
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, subExposureNs)
        // settings.iso goes straight through with no range check against caps.
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, settings.iso)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
        // Without manual focus support no focus distance is set; autofocus is still turned off.
        if (caps.manualFocus) {
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, settings.focusDiopters)
        }
        // kelvinSupported is only true when whiteBalance is non-null, so the !! below cannot
        // throw.
        if (settings.wbMode == WbMode.KELVIN && kelvinSupported) {
            val wb = whiteBalance!!
            // The model supplies both per-channel gains and a color transform for the requested
            // temperature; both are applied together.
            val m = wb.forKelvin(settings.kelvin)
            // Manual gains + manual color correction matrix.
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
            builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, m.gains)
            builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, m.transform)
        } else {
            // Automatic white balance is used both when AUTO is chosen and when KELVIN is asked
            // for on a device that cannot do it.
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
        }
        // Post-processing: linear tone curve on capable devices.
        if (caps.manualPostProcessing) {
            // Two control points, (0,0) and (1,1), give a straight identity curve, applied equally
            // to red, green and blue.
            val linear = floatArrayOf(0f, 0f, 1f, 1f)
            builder.set(CaptureRequest.TONEMAP_MODE, CameraMetadata.TONEMAP_MODE_CONTRAST_CURVE)
            builder.set(CaptureRequest.TONEMAP_CURVE, TonemapCurve(linear, linear, linear))
        }
        // High-quality noise reduction, edge enhancement off.
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)
        builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF)
        // The high-quality hot pixel mode is requested only when caps lists it; otherwise the
        // template's mode stays in place.
        if (CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY in caps.hotPixelModes) {
            builder.set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY)
        }
        return builder.build()
    }
}
