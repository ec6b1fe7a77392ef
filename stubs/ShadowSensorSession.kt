/*
 * Stands in for the camera sensor behind a capture session (a Robolectric shadow of
 * CameraCaptureSessionImpl, whose stock shadow makes no frames and calls no CaptureCallback). Each
 * repeating or single request exposes one frame of Sensor.scene at the request's exposure and ISO,
 * clamped to the characteristics, on Robolectric's clock: onCaptureStarted at the start, then
 * exposure-time later the YUV_420_888 / RAW_SENSOR images go to the target readers and
 * onCaptureCompleted reports what was applied. The next frame starts one frame duration after the
 * last one started.
 */
package com.prinonex.hunter.stubs

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The sensor: what it looks at, how it misbehaves (the harness sets these), and the one thread on
 * which every session's frames run.
 */
object Sensor {
    /** The scene every frame records. */
    @Volatile var scene: Scene = Scene.nightSky()

    /** While true the sensor makes no frames at all: no callbacks, no images (a hung camera). */
    @Volatile var stalled = false

    /**
     * Longest exposure the sensor really gives; longer requests are reported as requested but
     * collect light for this long only (as phones that advertise more than they deliver).
     */
    @Volatile var deliveredMaxExposureNs = Long.MAX_VALUE

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /** Runs [task] on the sensor thread at [uptimeMs], tagged with [token]. */
    @Synchronized
    fun post(token: Any, uptimeMs: Long, task: () -> Unit) {
        val h = handler
        if (h == null || !h.postAtTime(Runnable(task), token, uptimeMs)) {
            thread = HandlerThread("camera-sensor").also { it.start() }
            handler = Handler(thread!!.looper).also { it.postAtTime(Runnable(task), token, uptimeMs) }
        }
    }

    /** Drops every task tagged with [token]. */
    @Synchronized
    fun cancel(token: Any) {
        handler?.removeCallbacksAndMessages(token)
    }

    /** Back to the default scene with no faults; stops the sensor thread. */
    @Synchronized
    fun reset() {
        scene = Scene.nightSky()
        stalled = false
        deliveredMaxExposureNs = Long.MAX_VALUE
        thread?.quit()
        thread = null
        handler = null
    }
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowSensorSession {
    @RealObject
    private lateinit var session: CameraCaptureSession

    private class Capture(val request: CaptureRequest, val callback: CameraCaptureSession.CaptureCallback?, val handler: Handler)

    // Touched on the sensor thread only, after the calls below post to it.
    private var repeating: Capture? = null
    private val singles = ArrayDeque<Capture>()
    private var busy = false
    private var nextStartNs = 0L
    private var frameNumber = 0L
    private var sequence = 0

    @Volatile private var closed = false

    private fun submit(capture: Capture, repeat: Boolean): Int {
        check(!closed) { "Session has been closed; further changes are illegal." }
        Sensor.post(this, SystemClock.uptimeMillis()) {
            if (repeat) repeating = capture else singles.addLast(capture)
            next()
        }
        return ++sequence
    }

    @Implementation
    fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        submit(Capture(request, callback, handler ?: Handler(Looper.myLooper()!!)), repeat = true)

    @Implementation
    fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int =
        submit(Capture(request, callback, handler ?: Handler(Looper.myLooper()!!)), repeat = false)

    @Implementation
    fun stopRepeating() {
        check(!closed) { "Session has been closed; further changes are illegal." }
        Sensor.post(this, SystemClock.uptimeMillis()) { repeating = null }
    }

    @Implementation
    fun close() {
        if (closed) return
        closed = true
        Sensor.cancel(this)
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback?>(session, "mStateCallback")?.onClosed(session)
    }

    private val deviceClosed: Boolean
        get() = session.device.let { it == null || ReflectionHelpers.getField<Boolean>(Shadow.extract<Any>(it as CameraDeviceImpl), "closed") }

    /** On the sensor thread: starts the next frame when the sensor is free and one is due. */
    private fun next() {
        if (busy || closed) return
        if (deviceClosed) {
            close()
            return
        }
        val capture = singles.firstOrNull() ?: repeating ?: return
        val now = SystemClock.elapsedRealtimeNanos()
        if (now < nextStartNs) {
            Sensor.post(this, SystemClock.uptimeMillis() + ms(nextStartNs - now)) { next() }
            return
        }
        if (capture !== repeating) singles.removeFirst()
        expose(capture, now)
    }

    private fun expose(capture: Capture, startNs: Long) {
        val request = capture.request
        val chars = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
            .getCameraCharacteristics(session.device.id)
        val exposure = (request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: DEFAULT_EXPOSURE_NS)
            .let { val r = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)!!; it.coerceIn(r.lower, r.upper) }
        val iso = (request.get(CaptureRequest.SENSOR_SENSITIVITY) ?: 100)
            .let { val r = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)!!; it.coerceIn(r.lower, r.upper) }
        val focus = (request.get(CaptureRequest.LENS_FOCUS_DISTANCE) ?: 0f)
            .coerceIn(0f, chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f)
        nextStartNs = startNs + maxOf(exposure, request.get(CaptureRequest.SENSOR_FRAME_DURATION) ?: 0L, MIN_FRAME_NS)
        if (Sensor.stalled) {
            next()
            return
        }
        busy = true
        val frame = frameNumber++
        val scene = Sensor.scene
        val gain = scene.gain(minOf(exposure, Sensor.deliveredMaxExposureNs), iso)
        val white = chars.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL) ?: 1023
        capture.callback?.let { cb -> capture.handler.post { cb.onCaptureStarted(session, request, startNs, frame) } }
        Sensor.post(this, SystemClock.uptimeMillis() + ms(exposure)) {
            busy = false
            if (closed) return@post
            for (target in request.targets) {
                val queue = ShadowSensorImageReader.of(target) ?: continue
                val (w, h) = queue.reader.width to queue.reader.height
                when (queue.reader.imageFormat) {
                    ImageFormat.YUV_420_888 -> queue.deliver(startNs, yuv(scene, w, h, gain, frame))
                    ImageFormat.RAW_SENSOR -> queue.deliver(startNs, raw(scene, w, h, gain, frame, white))
                }
            }
            val result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, startNs)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.LENS_FOCUS_DISTANCE, focus)
                .apply { request.get(CaptureRequest.CONTROL_AWB_MODE)?.let { set(CaptureResult.CONTROL_AWB_MODE, it) } }
                .build()
            capture.callback?.let { cb -> capture.handler.post { cb.onCaptureCompleted(session, request, result) } }
            next()
        }
    }

    companion object {
        /** Nanoseconds as whole milliseconds, rounded up. */
        private fun ms(ns: Long) = (ns + 999_999) / 1_000_000
        private const val DEFAULT_EXPOSURE_NS = 33_333_333L
        /** Readout time: no frame is shorter, whatever the request. */
        private const val MIN_FRAME_NS = 33_333_333L

        /** Rows of camera buffers start at 64-byte boundaries. */
        private fun stride(bytes: Int) = (bytes + 63) / 64 * 64

        /** YUV_420_888 planes: Y, then U and V interleaved in one VU buffer (pixel stride 2), as NV21. */
        private fun yuv(scene: Scene, w: Int, h: Int, gain: Double, frame: Long): Array<Image.Plane> {
            val rs = stride(w)
            val y = ByteArray(rs * (h - 1) + w)
            for (r in 0 until h) for (c in 0 until w) {
                y[r * rs + c] = scene.luma(c * scene.width / w, r * scene.height / h, gain, frame).toByte()
            }
            val vu = ByteArray(rs * (h / 2 - 1) + w)
            for (r in 0 until h / 2) for (c in 0 until w / 2) {
                val sx = c * (scene.width / 2) / (w / 2)
                val sy = r * (scene.height / 2) / (h / 2)
                vu[r * rs + 2 * c] = scene.chroma(scene.v, sx, sy, gain, frame).toByte()
                vu[r * rs + 2 * c + 1] = scene.chroma(scene.u, sx, sy, gain, frame).toByte()
            }
            return arrayOf(
                ShadowSensorImageReader.SensorPlane(ByteBuffer.wrap(y), rs, 1),
                ShadowSensorImageReader.SensorPlane(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), rs, 2),
                ShadowSensorImageReader.SensorPlane(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), rs, 2),
            )
        }

        /** One RAW_SENSOR plane of 16-bit little-endian samples. */
        private fun raw(scene: Scene, w: Int, h: Int, gain: Double, frame: Long, white: Int): Array<Image.Plane> {
            val rs = stride(w * 2)
            val buf = ByteBuffer.allocate(rs * h).order(ByteOrder.LITTLE_ENDIAN)
            for (r in 0 until h) for (c in 0 until w) {
                buf.putShort(r * rs + 2 * c, scene.raw(c * scene.width / w, r * scene.height / h, gain, frame, white).toShort())
            }
            return arrayOf(ShadowSensorImageReader.SensorPlane(buf, rs, 2))
        }
    }
}
