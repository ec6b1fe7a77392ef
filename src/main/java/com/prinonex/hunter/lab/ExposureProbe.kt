/*
 * Runs the Hardware Lab's two camera measurements and reports every step as one text line. Both
 * go through withCamera, which loads the capabilities, opens the rear main camera on a private
 * handler thread and configures a session over a small YUV reader. It then runs the measurement
 * and closes the camera at the end, whether the run finished or failed. Any exception becomes a
 * "FAILED" line instead of reaching the caller. Each capture is a single fully manual request, and
 * its result and the mean luma of its frame are awaited together.
 *
 * The linearity sweep climbs through a doubling series of exposures and saves the longest one
 * that is both honoured and linear as the verified sub-exposure ceiling. The vendor-tag probe
 * repeats one long exposure with each vendor route's keys added, to show which routes a device
 * accepts and what exposure it then really delivers.
 */
package com.prinonex.hunter.lab

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.prinonex.hunter.camera.CameraCapabilities
import com.prinonex.hunter.camera.LabResults
import com.prinonex.hunter.camera.VendorKeys
import com.prinonex.hunter.session.MAX_EFFECTIVE_EXPOSURE_SEC
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.Executor
import kotlin.math.abs

/**
 * Camera measurements for the lab screen. [report] receives each line as it is produced, on the
 * caller's coroutine.
 */
class ExposureProbe(
    private val context: Context,
    private val report: (String) -> Unit,
) {

    /** The open camera and the session a measurement captures through. */
    private class Rig(
        val caps: CameraCapabilities,
        val chars: CameraCharacteristics,
        val device: CameraDevice,
        val session: CameraCaptureSession,
        val reader: ImageReader,
        val handler: Handler,
    ) {
        /**
         * Longest exposure either measurement requests: the advertised maximum, but never past
         * MAX_EFFECTIVE_EXPOSURE_SEC. For example, an advertised 90 s gives 32 s.
         */
        val longestNs: Long
            get() = minOf(caps.advertisedExposureNs.upper, (MAX_EFFECTIVE_EXPOSURE_SEC * 1e9).toLong())
    }

    /** One capture's metadata, the mean luma of its frame and the milliseconds it took. */
    private class Shot(val result: TotalCaptureResult, val luma: Double, val tookMs: Long)

    /** One sweep step: the requested and reported exposure, the mean luma and its rate per requested second. */
    private class Step(val requestedNs: Long, val reportedNs: Long?, val luma: Double, val lumaPerSec: Double)

    /**
     * The linearity sweep. Each step is a single manual capture at [iso]; the step's luma per
     * second is taken against the requested time, so an exposure that the sensor silently
     * shortens shows up as a drop. The reference is the mean luma per second of the shortest
     * [REFERENCE_STEPS] steps with a mean luma of at least [MIN_REFERENCE_LUMA]. The ceiling is
     * the longest step whose reported exposure is within [EXPOSURE_TOLERANCE] of the request and
     * whose luma per second is within [LINEARITY_TOLERANCE] of the reference. It is saved through
     * LabResults, which CameraCapabilities.load prefers over every other source. When no step
     * passes, nothing is saved.
     */
    suspend fun sweep(iso: Int) = withCamera("Linearity sweep at ISO $iso") { rig ->
        // Doubling from 1 ms (or the sensor minimum, if longer) while below the top, then the top
        // itself: 1, 2, 4 … 16384 ms, 32000 ms for a 32 s ceiling.
        val top = rig.longestNs
        val series = generateSequence(maxOf(SWEEP_START_NS, rig.caps.advertisedExposureNs.lower)) { it * 2 }
            .takeWhile { it < top }
            .toList() + top
        report("Sweeping ${series.size} exposures up to ${ms(top)}")

        val steps = series.map { ns ->
            val shot = rig.shoot(rig.manual(ns, iso).build(), ns)
            val reported: Long? = shot.result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
            val perSec = shot.luma / (ns / 1e9)
            report(
                "req ${ms(ns)}  got ${ms(reported)}  luma %.1f  luma/s %.1f  took %d ms"
                    .format(shot.luma, perSec, shot.tookMs),
            )
            Step(ns, reported, shot.luma, perSec)
        }

        // Frames darker than MIN_REFERENCE_LUMA are mostly quantisation and noise, so the reference
        // starts at the first step bright enough to measure. With none, the reference is NaN and
        // no step passes.
        val reference = steps.filter { it.luma >= MIN_REFERENCE_LUMA }
            .take(REFERENCE_STEPS)
            .map { it.lumaPerSec }
            .average()
        report("Reference luma/s (shortest $REFERENCE_STEPS measurable steps): %.1f".format(reference))
        // A missing reported exposure counts as a mismatch.
        val ceiling = steps.filter { s ->
            s.reportedNs != null &&
                abs(s.reportedNs - s.requestedNs) <= s.requestedNs * EXPOSURE_TOLERANCE &&
                abs(s.lumaPerSec / reference - 1.0) <= LINEARITY_TOLERANCE
        }.maxOfOrNull { it.requestedNs }

        if (ceiling == null) {
            report("No exposure passed both tests; nothing saved")
        } else {
            LabResults.save(context, ceiling)
            report("Verified ceiling: ${ms(ceiling)} (saved; the app now uses it as its longest sub-exposure)")
        }
    }

    /**
     * The vendor-tag probe. After reporting the vendor exposure ranges, it takes one capture of
     * the longest exposure at [iso] per variant in [variants], or in [VARIANTS] when that is null.
     * A name that is not in [VARIANTS] is reported and skipped.
     */
    suspend fun run(iso: Int, variants: List<String>?) = withCamera("Vendor-tag exposure probe at ISO $iso") { rig ->
        report("MOTO_SENSOR_EXPOSURE_RANGE: ${range(VendorKeys.tryGet(rig.chars, VendorKeys.MOTO_SENSOR_EXPOSURE_RANGE))}")
        report("QCOM_PRIORITY_EXPOSURE_RANGE: ${range(VendorKeys.tryGet(rig.chars, VendorKeys.QCOM_PRIORITY_EXPOSURE_RANGE))}")

        val ns = rig.longestNs
        report("Each variant requests ${ms(ns)}")
        for (name in variants ?: VARIANTS) {
            val builder = rig.manual(ns, iso)
            val accepted = applyVariant(name, builder, ns, iso)
            if (accepted == null) {
                report("[$name] unknown variant, skipped")
                continue
            }
            val keys = accepted.entries.joinToString(" ") { (key, ok) -> "$key=${if (ok) "accepted" else "rejected"}" }
            report("[$name] ${keys.ifEmpty { "no vendor keys" }}")
            val shot = rig.shoot(builder.build(), ns)
            report(
                "[$name] got ${ms(shot.result.get(CaptureResult.SENSOR_EXPOSURE_TIME))}  " +
                    "MOTO_EXP_PRI_RESULT=${VendorKeys.tryGet(shot.result, VendorKeys.MOTO_EXP_PRI_RESULT)}  " +
                    "luma %.1f  took %d ms".format(shot.luma, shot.tookMs),
            )
        }
    }

    /**
     * Adds the vendor keys of the variant [name] to [builder] and returns, in the order set, each
     * key's name and whether trySet accepted it. "plain" adds nothing, and an unknown name returns
     * null.
     */
    private fun applyVariant(name: String, builder: CaptureRequest.Builder, ns: Long, iso: Int): Map<String, Boolean>? =
        when (name) {
            "plain" -> emptyMap()
            "moto-priority" -> mapOf(
                "MOTO_EXP_PRI" to VendorKeys.trySet(builder, VendorKeys.MOTO_EXP_PRI, ns),
                "MOTO_ISO_PRI" to VendorKeys.trySet(builder, VendorKeys.MOTO_ISO_PRI, iso.toLong()),
            )
            // Exposure priority, with the exposure as the priority value and the ISO alongside.
            "qcom-priority" -> mapOf(
                "QCOM_SELECT_PRIORITY" to VendorKeys.trySet(builder, VendorKeys.QCOM_SELECT_PRIORITY, VendorKeys.QCOM_PRIORITY_EXPOSURE),
                "QCOM_USE_ISO_EXP_PRIORITY" to VendorKeys.trySet(builder, VendorKeys.QCOM_USE_ISO_EXP_PRIORITY, ns),
                "QCOM_USE_ISO_VALUE" to VendorKeys.trySet(builder, VendorKeys.QCOM_USE_ISO_VALUE, iso),
            )
            "qcom-no-fps-limit" -> mapOf(
                "QUIC_DISABLE_FPS_LIMITS" to VendorKeys.trySet(builder, VendorKeys.QUIC_DISABLE_FPS_LIMITS, 1.toByte()),
            )
            "moto-client-hint" -> mapOf(
                "MOTO_IS_MOTCAMERA2" to VendorKeys.trySet(builder, VendorKeys.MOTO_IS_MOTCAMERA2, 1.toByte()),
            )
            else -> null
        }

    /**
     * Sets up the camera, runs [block] and always closes the camera and stops the handler thread
     * afterwards. Closing the device also closes its session.
     */
    private suspend fun withCamera(title: String, block: suspend (Rig) -> Unit) {
        report(title)
        val thread = HandlerThread("GMH-Lab").also { it.start() }
        val handler = Handler(thread.looper)
        var device: CameraDevice? = null
        var reader: ImageReader? = null
        try {
            val caps = CameraCapabilities.load(context)
            val cm = context.getSystemService(CameraManager::class.java)!!
            val chars = cm.getCameraCharacteristics(caps.cameraId)
            report(
                "Camera ${caps.cameraId}: ISO ${caps.isoRange.lower}–${caps.isoRange.upper}, " +
                    "exposure ${ms(caps.advertisedExposureNs.lower)}–${ms(caps.advertisedExposureNs.upper)} advertised",
            )

            // The smallest YUV size keeps the luma pass cheap; two images are enough because only
            // one capture is in flight at a time.
            val size = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(ImageFormat.YUV_420_888)
                .minBy { it.width.toLong() * it.height }
            val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader = r

            val cam = suspendCancellableCoroutine { cont ->
                cm.openCamera(caps.cameraId, OpenCameraCallback(cont), handler)
            }
            device = cam
            report("Camera opened")

            val session = suspendCancellableCoroutine { cont ->
                cam.createCaptureSession(
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        listOf(OutputConfiguration(r.surface)),
                        Executor { command -> handler.post(command) },
                        SessionConfigCallback(cont),
                    ),
                )
            }
            report("Session configured (${size.width}×${size.height} YUV)")

            block(Rig(caps, chars, cam, session, r, handler))
            report("Done")
        } catch (e: Exception) {
            report("FAILED: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            device?.close()
            reader?.close()
            thread.quitSafely()
            report("Camera closed")
        }
    }

    /**
     * A manual request into the reader: AE and AF off, exposure and frame duration both [ns],
     * sensitivity [iso].
     */
    private fun Rig.manual(ns: Long, iso: Int): CaptureRequest.Builder =
        device.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL).apply {
            addTarget(reader.surface)
            set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
            set(CaptureRequest.SENSOR_EXPOSURE_TIME, ns)
            set(CaptureRequest.SENSOR_FRAME_DURATION, ns)
            set(CaptureRequest.SENSOR_SENSITIVITY, iso)
        }

    /**
     * Submits [request] once and waits for both its result and its frame. The time taken runs
     * from onCaptureStarted until both are in. A failed capture, or nothing within the exposure
     * plus [CAPTURE_MARGIN_MS], throws.
     */
    private suspend fun Rig.shoot(request: CaptureRequest, ns: Long): Shot {
        val started = CompletableDeferred<Long>()
        val result = CompletableDeferred<TotalCaptureResult?>()
        val luma = CompletableDeferred<Pair<Long, Double>>()
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireNextImage() ?: return@setOnImageAvailableListener
            luma.complete(image.timestamp to meanLuma(image))
            image.close()
        }, handler)
        session.capture(request, CaptureCompletionCallback(started, result), handler)
        return withTimeoutOrNull(ns / 1_000_000 + CAPTURE_MARGIN_MS) {
            val res = awaitCaptureResult(result) ?: error("capture failed")
            val (_, y) = awaitLuma(luma)
            Shot(res, y, SystemClock.elapsedRealtime() - started.await())
        } ?: error("no frame within ${ms(ns)} + $CAPTURE_MARGIN_MS ms")
    }

    /** Mean of the Y plane over the image's width and height, honouring row and pixel stride. */
    private fun meanLuma(image: Image): Double {
        val plane = image.planes[0]
        val buf = plane.buffer
        var sum = 0L
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                sum += buf.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
            }
        }
        return sum.toDouble() / (image.width * image.height)
    }

    /** Nanoseconds as milliseconds with three decimals, e.g. 660000000 gives "660.000 ms". */
    private fun ms(ns: Long?): String = if (ns == null) "n/a" else "%.3f ms".format(ns / 1e6)

    /** A vendor range array as its values in nanoseconds, e.g. "[10000, 32000000000] ns", or "absent". */
    private fun range(values: LongArray?): String =
        values?.joinToString(", ", "[", "] ns") ?: "absent"

    companion object {
        /** Variant names as the report prints them, in the order run takes them when none are given. */
        private val VARIANTS = listOf("plain", "moto-priority", "qcom-priority", "qcom-no-fps-limit", "moto-client-hint")

        /** First sweep exposure, unless the sensor minimum is longer. */
        private const val SWEEP_START_NS = 1_000_000L

        /** How many of the shortest steps form the luma-per-second reference. */
        private const val REFERENCE_STEPS = 3

        /** Mean luma a step needs to count towards the reference, on the 0–255 scale. */
        private const val MIN_REFERENCE_LUMA = 2.0

        /** Largest accepted gap between reported and requested exposure, as a fraction of the request. */
        private const val EXPOSURE_TOLERANCE = 0.05

        /** Largest accepted deviation of a step's luma per second from the reference, as a fraction. */
        private const val LINEARITY_TOLERANCE = 0.25

        /** Time allowed beyond the exposure itself for a capture's result and frame to arrive. */
        private const val CAPTURE_MARGIN_MS = 10_000L
    }
}
