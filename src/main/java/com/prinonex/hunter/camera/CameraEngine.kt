/*
 * Runs a single camera2 capture pipeline, from opening the device to delivering images and
 * per-frame results to one Listener. open() tears down any previous state, creates the
 * ImageReaders and opens the device. The device's onOpened builds a session over the reader
 * surfaces, and the session's onConfigured reports readiness. Callers then build requests against
 * device() and targets and pass them to setRepeating. Every callback closure captures the
 * generation value of its own open() call and compares it with the current counter. Any open,
 * configure or start failure goes through fail(), which closes everything before reporting.
 */
package com.prinonex.hunter.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Log
import android.view.Surface
import java.util.concurrent.Executor

/**
 * Owns one open camera session: a YUV_420_888 stream and an optional RAW_SENSOR
 * stream, plus the `ImageReader`s that back them.
 *
 * Device/session callbacks and image delivery run on [handler]; per-capture
 * callbacks run on [callbackHandler]. A generation counter discards events
 * from any older camera/session.
 */
class CameraEngine(
    context: Context,
    private val caps: CameraCapabilities,
    private val handler: Handler,
    private val callbackHandler: Handler,
    private val listener: Listener,
) {

    /**
     * drain hands each Image over without closing it, so the receiver owns it and must close it;
     * until it does, that buffer counts against the reader's limit of 6 YUV or 5 RAW images.
     */
    interface Listener {
        /** A YUV_420_888 frame. */
        fun onYuv(image: Image)

        /** A RAW_SENSOR image. Only invoked when [rawEnabled]. */
        fun onRaw(image: Image)

        /** Per-capture completion result, tagged with the request that produced it. */
        fun onFrameResult(request: CaptureRequest, result: TotalCaptureResult)

        /**
         * A capture has begun exposing (`onCaptureStarted`): [timestampNs] is the
         * timestamp reported for this exact request. Fired before [onFrameResult].
         */
        fun onFrameStarted(request: CaptureRequest, timestampNs: Long, frameNumber: Long)

        /**
         * A capture failed to produce a result. [reason] is a static label
         * ("error" / "flushed" / "buffer lost").
         */
        fun onFrameFailed(request: CaptureRequest, frameNumber: Long, reason: String)

        /** Session configured; ready to issue requests. */
        fun onCameraReady()

        /** A non-recoverable open/configure/disconnect error. The camera is closed before this fires. */
        fun onCameraError(message: String)
    }

    private val manager = context.getSystemService(CameraManager::class.java)
    /**
     * Posts camera device and session callbacks onto the handler thread, which is also where the
     * image listeners run, so they never run concurrently with each other.
     */
    private val executor = Executor { command -> handler.post(command) }

    // `generation` discards stale callbacks.
    private var generation = 0
    /**
     * Set only by a current-generation onOpened and cleared only by close(); the same holds for
     * session in onConfigured.
     */
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var yuvReader: ImageReader? = null
    private var rawReader: ImageReader? = null

    /**
     * Becomes true only when RAW was asked for and caps has a RAW size; targets and the RAW reader
     * follow it.
     */
    var rawEnabled = false
        private set

    /** True once a session is configured and requests can be issued. */
    val isReady: Boolean get() = session != null

    /** The output surfaces to include in every capture request (YUV first, RAW only when enabled). */
    val targets: List<Surface> get() = listOfNotNull(yuvReader?.surface, rawReader?.surface)

    /**
     * Opens the camera and configures the session. [withRaw] requests the RAW
     * reader as well; it is silently downgraded to YUV-only when the device does
     * not advertise a RAW size.
     */
    fun open(withRaw: Boolean) {
        // close() bumps the counter once and ++ bumps it again, e.g. 4 becomes 5 and then gen is
        // 6, so every listener from the previous open sees a mismatch.
        close()
        val gen = ++generation
        rawEnabled = withRaw && caps.rawSize != null

        // At most 6 YUV images may be held at once; when that limit is reached, acquisition in
        // drain throws and the loop stops.
        yuvReader = ImageReader.newInstance(
            caps.yuvSize.width,
            caps.yuvSize.height,
            ImageFormat.YUV_420_888,
            6,
        ).also { reader ->
            reader.setOnImageAvailableListener({ r ->
                drain(r, gen) { listener.onYuv(it) }
            }, handler)
        }

        rawReader = if (rawEnabled) {
            // The !! cannot throw because rawEnabled is true only when rawSize is non-null.
            ImageReader.newInstance(caps.rawSize!!.width, caps.rawSize.height, ImageFormat.RAW_SENSOR, 5)
                .also { reader ->
                    reader.setOnImageAvailableListener({ r ->
                        drain(r, gen) { listener.onRaw(it) }
                    }, handler)
                }
        } else {
            null
        }

        // These catches cover only errors thrown synchronously by openCamera; later failures
        // arrive through onDisconnected or onError.
        try {
            manager.openCamera(caps.cameraId, executor, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // A device that opens after a newer open() or close() is closed straight away
                    // and never stored.
                    if (gen != generation) {
                        camera.close()
                        return
                    }
                    device = camera
                    createSession(camera, gen)
                }

                // The device is always closed here, but only the current generation tears down the
                // engine and reports an error.
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    if (gen == generation) fail("Camera disconnected (another app or the system took it)")
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (gen == generation) fail("Camera error ${deviceError(error)}")
                }
            })
        } catch (e: CameraAccessException) {
            fail("Cannot open camera: ${e.message}")
        } catch (e: SecurityException) {
            fail("Camera permission missing")
        } catch (e: IllegalArgumentException) {
            fail("Cannot open camera: ${e.message}")
        }
    }

    private fun createSession(camera: CameraDevice, gen: Int) {
        // Surfaces come from targets, so the session contains the YUV stream plus RAW only when it
        // is enabled, and any request built from targets matches the session.
        val outputs = targets.map { OutputConfiguration(it) }
        val config = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            outputs,
            executor,
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // A session that finishes configuring after a newer open() or close() is
                    // closed and not kept.
                    if (gen != generation) {
                        s.close()
                        return
                    }
                    session = s
                    // From here on isReady is true and setRepeating can succeed.
                    listener.onCameraReady()
                }

                override fun onConfigureFailed(s: CameraCaptureSession) {
                    if (gen == generation) fail("Camera rejected the stream configuration")
                }
            },
        )
        try {
            camera.createCaptureSession(config)
        } catch (e: Exception) {
            fail("Cannot configure camera: ${e.message}")
        }
    }

    /**
     * Runs on callbackHandler and does no generation check; each event is forwarded with its
     * request, so a request tag identifies the frame.
     */
    private val callback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
            listener.onFrameStarted(request, timestamp, frameNumber)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            listener.onFrameResult(request, result)
        }

        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            // Only REASON_FLUSHED is told apart; every other failure reason is reported as
            // "error".
            listener.onFrameFailed(request, failure.frameNumber, if (failure.reason == CaptureFailure.REASON_FLUSHED) "flushed" else "error")
        }

        override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) {
            listener.onFrameFailed(request, frameNumber, "buffer lost")
        }
    }

    /** Starts repeating [request]. Returns false if not ready or if the request fails. */
    fun setRepeating(request: CaptureRequest): Boolean {
        // Returns false without reporting an error when no session is configured yet.
        val s = session ?: return false
        return try {
            s.setRepeatingRequest(request, callback, callbackHandler)
            true
        } catch (e: Exception) {
            // fail() closes the engine, so a rejected repeating request also ends the session and
            // fires onCameraError.
            fail("Cannot start capture: ${e.message}")
            false
        }
    }

    /** Stops the repeating request without closing the session. */
    fun stopRepeating() {
        try {
            session?.stopRepeating()
        } catch (e: Exception) {
            // A failure here is only logged; the session stays open.
            Log.w(TAG, "stopRepeating", e)
        }
    }

    /** The open device, if any. */
    fun device(): CameraDevice? = device

    /** Closes the session/devices/readers and bumps the generation to drop stale callbacks. */
    fun close() {
        // Bumping first makes every reader listener and device or session callback that later
        // checks its captured gen treat itself as stale.
        generation += 1
        try {
            // The catch ensures that the device and both readers are still released even if
            // closing the session throws.
            session?.close()
        } catch (e: Exception) {
            Log.w(TAG, "session close", e)
        }
        session = null
        device?.close()
        device = null
        yuvReader?.close()
        yuvReader = null
        rawReader?.close()
        rawReader = null
    }

    /**
     * close() runs before the listener is told, so inside onCameraError isReady is already false
     * and open() may be called again.
     */
    private fun fail(message: String) {
        Log.e(TAG, message)
        close()
        listener.onCameraError(message)
    }

    /**
     * Empties the reader in one pass: a null image (nothing queued) or an IllegalStateException
     * (limit of held images reached) ends the loop, and images from a stale generation are closed
     * rather than delivered.
     */
    private inline fun drain(reader: ImageReader, gen: Int, deliver: (Image) -> Unit) {
        while (true) {
            val image = try {
                reader.acquireNextImage()
            } catch (e: IllegalStateException) {
                null
            } ?: break
            if (gen != generation) {
                image.close()
            } else {
                deliver(image)
            }
        }
    }

    /**
     * Turns a device error code into a readable label; an unknown code is shown as its number,
     * e.g. "Camera error 9".
     */
    private fun deviceError(code: Int): String = when (code) {
        CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "device fault"
        CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "camera service fault"
        CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "disabled by policy"
        CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "in use"
        CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "max cameras in use"
        else -> code.toString()
    }

    companion object {
        const val TAG = "GMH-Camera"
    }
}
