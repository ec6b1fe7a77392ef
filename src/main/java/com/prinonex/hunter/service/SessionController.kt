/*
 * Runs a camera capture session on a single pipeline thread: commands and camera callbacks are
 * posted onto handler, so session fields are only changed there, except the tag map, which
 * capture-start callbacks fill directly. Each time the camera becomes ready, it first streams
 * dark-tagged frames until the second one gives a noise-floor bias, then switches to a
 * light-tagged repeating request. Light frames are matched to the open Stack by sensor timestamp
 * and fed to FrameStacker. Once every image and the last capture result are in, or 2 s have
 * passed, the stack is finished into pooled buffers and written on a single writer thread. Write
 * completions post back to update the SessionRecord, and a stop finishes the session only when no
 * writes are pending.
 */
package com.prinonex.hunter.service

import android.content.Context
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.util.Size
import com.prinonex.hunter.camera.CameraCapabilities
import com.prinonex.hunter.camera.CameraEngine
import com.prinonex.hunter.camera.FrameStacker
import com.prinonex.hunter.camera.RequestFactory
import com.prinonex.hunter.camera.WhiteBalance
import com.prinonex.hunter.session.CaptureLog
import com.prinonex.hunter.session.ExposurePlan
import com.prinonex.hunter.session.PauseReason
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.SessionRepository
import com.prinonex.hunter.session.SessionStatus
import com.prinonex.hunter.session.SessionSummary
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.StackMode
import com.prinonex.hunter.session.WbMode
import com.prinonex.hunter.session.formatSec
import com.prinonex.hunter.session.validate
import com.prinonex.hunter.storage.PhotoMeta
import com.prinonex.hunter.storage.PhotoWriter
import com.prinonex.hunter.storage.SavedFile
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

/**
 * Runs a capture session: opens the camera, measures the sensor noise floor, streams tagged
 * light sub-frames, stacks them into photos and hands the photos to a background writer.
 *
 * Threading: session state lives on [thread] ([handler]); camera callbacks arrive on
 * [callbackThread] and are posted onto [handler]. [tagByTs] is written from camera callbacks and
 * is therefore a concurrent map.
 *
 * Frames are routed by their capture tag: dark-tagged frames measure the noise floor, light
 * frames feed the open stack. Images that arrive before their capture-start callback are held
 * briefly until they can be classified.
 *
 * Diagnostics: enable with `adb shell setprop log.tag.GMH-Diag DEBUG`.
 */
class SessionController(
    private val context: Context,
    private val callbacks: Callbacks
) : CameraEngine.Listener {

    /**
     * Notifications to the host. onStartRejected fires only when validate reports problems.
     * onSessionFinished fires once per finishSession with the record just saved.
     */
    interface Callbacks {
        fun onStartRejected(problems: List<String>)
        fun onSessionFinished(record: SessionRecord)
        fun onStatusChanged()
        fun onAlert(title: String, text: String)
    }

    companion object {
        const val TAG = "GMH-Session"

        /** Below this much free space the session stops. */
        const val STORAGE_CRITICAL = 500L shl 20
        /**
         * 2048 shl 20 is 2048 MiB and STORAGE_CRITICAL is 500 MiB, so as free space shrinks
         * checkStorage gives its one warning before it stops the session.
         */
        const val STORAGE_WARN = 2048L shl 20
        /** Minimum interval between preview frames. */
        private const val PREVIEW_INTERVAL_MS = 600L
        /** Camera reopen backoff after an unplanned failure: 2, 5, 10, 20, 30 s. */
        private val REOPEN_BACKOFF_MS = longArrayOf(2_000, 5_000, 10_000, 20_000, 30_000)
        /**
         * onCameraError pauses the session on the sixth consecutive failure. reopenAttempts is
         * reset on start, on resume and by every successfully saved photo.
         */
        private const val MAX_REOPEN_ATTEMPTS = 5
        /** Set via `adb shell setprop log.tag.GMH-Diag DEBUG`. */
        private val DIAG = Log.isLoggable("GMH-Diag", Log.DEBUG)
    }

    /**
     * Owns all mutable session state. It is started at construction so that handler can be built
     * on its looper.
     */
    private val thread = HandlerThread("gmh-pipeline", Process.THREAD_PRIORITY_DISPLAY).also { it.start() }
    private val handler = Handler(thread.looper)
    /** Camera callbacks arrive here; every state touch is marshalled onto [thread]. */
    private val callbackThread = HandlerThread("gmh-callbacks", Process.THREAD_PRIORITY_URGENT_DISPLAY).also { it.start() }
    /**
     * Passed to the engine as the callback handler; listener methods that run on it post their
     * state changes onto handler.
     */
    private val callbackHandler = Handler(callbackThread.looper)

    /** Serialized JPEG + DNG writes, off the capture path. */
    private val writerExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "gmh-writer") }

    /**
     * Loaded once per controller; its cameraId selects the characteristics used for white balance
     * and for DNG metadata.
     */
    val caps: CameraCapabilities = CameraCapabilities.load(context)
    private val chars = context.getSystemService(CameraManager::class.java)
        .getCameraCharacteristics(caps.cameraId)
    val requests = RequestFactory(caps, WhiteBalance.from(chars))
    private val engine = CameraEngine(context, caps, handler, callbackHandler, this)
    /**
     * A single stacker is reused for every photo, so at most one stack can be accumulating at a
     * time.
     */
    private val stacker = FrameStacker(caps.yuvSize.width, caps.yuvSize.height, caps.rawSize)
    private val writer = PhotoWriter(context)
    private val repo = SessionRepository(context)

    // --- Buffer pools -------------------------------------------------------------------------

    private val nv21Pool = ArrayBlockingQueue<ByteArray>(2)
    /**
     * At most two NV21 buffers ever exist: takeNv21 allocates until this reaches 2, and the writer
     * offers each buffer back after its write. The pool's capacity of 2 therefore always has room
     * for them.
     */
    private var nv21Allocated = 0
    private val rawPool = ArrayBlockingQueue<ByteBuffer>(1)
    /**
     * Only one direct RAW buffer is ever allocated; it is reused through rawPool after each DNG
     * write.
     */
    private var rawAllocated = false

    // --- Session state ------------------------------------------------------------------------

    private var settings = ShootSettings()
    /**
     * Recomputed whenever settings change. It supplies frames, subExposureNs and totalNs for the
     * stack, the timers and the metadata.
     */
    private var plan = ExposurePlan.of(settings.exposureSec, caps)
    /**
     * Null until the first startSession; record-dependent steps such as finishStack and
     * checkPlannedEnd return early while it is null.
     */
    private var record: SessionRecord? = null
    /**
     * Also decides whether finishSession returns to PREVIEW with a live camera or to IDLE with the
     * camera closed.
     */
    private var previewWanted = false
    /** Focus aid passed to the preview renderer. */
    private var focusCheck = false

    /** Current session phase. */
    private var phase = Phase.IDLE

    /** Monotonic capture-tag source. [lightTag]/[darkTag] are the newest tags of each kind. */
    private var requestCounter = 0
    /**
     * -1 means no light request is active. Tags only increase, so frames from an older request
     * never match. For example, calibration uses darkTag 5 and light streaming then uses 6, so a
     * late frame tagged 5 is ignored by the light paths.
     */
    private var lightTag = -1
    private var darkTag = -1

    /** Earliest sensor timestamp of the current light request; later frames count as light. */
    private var lightSince = Long.MAX_VALUE

    /** Capture tag by sensor timestamp, trimmed to the newest 256 entries via [tagOrder]. */
    private val tagByTs = ConcurrentHashMap<Long, Int>()
    /**
     * Kept in insertion order and only touched in onFrameStarted; it holds the timestamps used to
     * evict the oldest tagByTs entries.
     */
    private val tagOrder = ArrayDeque<Long>()

    // --- Frame-number ↔ timestamp correlation -------------------------------------------------
    private val tsByFrame = BoundedMap<Long, Long>(64)
    /**
     * Together with tsByFrame, lets handleFailure map a frame number back to a sensor timestamp.
     * maybeFinish and finishStack look up the capture result of assigned timestamps here; only the
     * newest 64 results are kept.
     */
    private val resultByTs = BoundedMap<Long, TotalCaptureResult>(64)

    // --- Noise floor ---------------------------------------------------------------------------

    private val decided = BoundedMap<Long, Boolean>(128)
    /**
     * decided makes assignFrame act once per timestamp, because both onFrameStarted and the image
     * callbacks call it. calibrating is true from startCalibration until startLight, closeCamera
     * or a camera error.
     */
    private var calibrating = false
    private var darkSamples = 0
    /**
     * Stays at its default until the first calibration finishes. It is passed to finishNv21 and
     * the preview, and logged with each capture.
     */
    private var bias = FrameStacker.Bias()
    /**
     * The ticker's stall check runs only while this is true. It is set only after setRepeating
     * succeeds.
     */
    private var streaming = false

    /**
     * One photo in progress. Its frames are identified by the sensor timestamps in assigned, not
     * by arrival order.
     */
    private class Stack(
        val startWallMs: Long,
        val startElapsed: Long,
        val frames: Int,
        /** Scheduled photo time (elapsed ms) the next interval is counted from. */
        val scheduledStart: Long
    ) {
        /** Sensor timestamps of the sub-frames assigned to this photo. */
        val assigned = LinkedHashSet<Long>()
        /**
         * Counts of YUV and RAW images actually added to the stacker. maybeFinish compares them
         * with frames.
         */
        var yuv = 0
        var raw = 0
        /**
         * Zero until all images are in. After that it starts the 2 s wait for the last capture
         * result.
         */
        var imagesDoneAt = 0L
    }
    /**
     * Null means no photo is accumulating. The next light frame opens one once nextStackAt has
     * passed.
     */
    private var stack: Stack? = null

    /**
     * Worked example: a stack scheduled at 100000 ms with a 30 s interval and 4 s sub-frames gives
     * scheduledAt 130000 and nextStackAt 128000, so the next stack may open half a sub-exposure
     * early.
     */
    private var scheduledAt = 0L
    private var nextStackAt = 0L
    /**
     * Writes queued on writerExecutor but not yet booked by onPhotoWritten. A stop waits for this
     * to reach zero.
     */
    private var pendingWrites = 0
    /**
     * Non-null while a stop is in progress. It blocks new stacks in assignFrame and makes
     * requestStop idempotent.
     */
    private var stopReason: String? = null
    private var reopenAttempts = 0
    /**
     * Limits the low-storage alert to once per session; reset by startSession.
     */
    private var storageWarned = false

    // --- Session time accounting (pause bookkeeping) -------------------------------------------

    private var activeSince = 0L

    // --- Liveness + early-image holds ----------------------------------------------------------

    private var lastFrameElapsed = 0L
    /**
     * Together with PREVIEW_INTERVAL_MS, throttles preview rendering; lastFrameElapsed feeds the
     * ticker's stall check.
     */
    private var lastPreviewElapsed = 0L

    // Images delivered before their capture-start callback, keyed by sensor timestamp.
    private val earlyYuv = LinkedHashMap<Long, Image>()
    private val earlyRaw = LinkedHashMap<Long, Image>()
    /**
     * A running count of held images, reported only in the log line of each saved photo.
     */
    private var earlyImages = 0L

    /**
     * Closes every held image so its reader buffer is released, then empties both maps. It is
     * called whenever the camera is closed.
     */
    private fun dropEarlyImages() {
        earlyYuv.values.forEach { it.close() }
        earlyYuv.clear()
        earlyRaw.values.forEach { it.close() }
        earlyRaw.clear()
    }

    /** Holds an image until its capture is known; keeps at most three and closes what it drops. */
    private fun hold(map: LinkedHashMap<Long, Image>, image: Image) {
        // The eldest entry is the first one inserted, so with three images held, a fourth closes
        // and discards the oldest.
        earlyImages++
        map[image.timestamp] = image
        while (map.size > 3) {
            val eldest = map.entries.first()
            map.remove(eldest.key)
            eldest.value.close()
            Log.w(TAG, "Discarded a frame that could not be classified " +
                "(capture-start callback still pending)")
        }
    }

    /**
     * Reschedules itself every second on handler and stops once the pipeline thread quits.
     */
    private val ticker = object : Runnable {
        private var tick = 0
        override fun run() {
            tick++
            val now = SystemClock.elapsedRealtime()
            // The condition is true on ticks 1, 6, 11 and so on, so storage is checked at once and
            // then every 5 s.
            if (tick % 5 == 1) checkStorage()
            if (phase == Phase.SHOOTING) {
                checkPlannedEnd()
                // Worked example: 4 s sub-frames give 4 × 4000 + 5000 = 21000 ms of silence before
                // a restart; 0.5 s sub-frames give 7000, which is raised to the 8000 ms floor.
                val stall = max(8_000L, 4 * plan.subExposureNs / 1_000_000L + 5_000)
                if (streaming && now - lastFrameElapsed > stall) {
                    Log.w(TAG, "No frames for ${now - lastFrameElapsed} ms: restarting camera")
                    // The camera is closed first and then handled like any camera error, so a
                    // stall counts toward reopenAttempts and uses the same backoff.
                    closeCamera()
                    onCameraError("No frames for ${(now - lastFrameElapsed) / 1000} s (camera stalled)")
                }
                // Keeps the countdown to the next photo current while waiting between stacks.
                if (stack == null) {
                    SessionHub.update {
                        it.copy(nextPhotoAtElapsed = nextStackAt)
                    }
                }
                // Re-checks a stack whose images are complete, so the 2 s grace for its capture
                // result expires even if no further result arrives.
                stack?.let { if (it.imagesDoneAt > 0) maybeFinish(it) }
                stack?.let { s ->
                    val expected = s.frames * plan.subExposureNs / 1_000_000L
                    // Worked example: 10 frames of 4 s expect 40000 ms, so the stack is abandoned
                    // with a failure once it is more than 50 s old.
                    if (now - s.startElapsed > expected + 10_000) {
                        abandonStack("sub-frames missing (${s.yuv}/${s.frames} after " +
                            "${(now - s.startElapsed) / 1000} s)")
                    }
                }
            }
            handler.postDelayed(this, 1_000)
        }
    }

    init {
        // Starts the watchdog loop; it runs for the controller's whole life, not only during
        // sessions.
        handler.post(ticker)
    }

    // === Commands (callable from Any Thread) ====================================================

    fun setPreviewWanted(wanted: Boolean) = handler.post {
        // Stored in every phase, because finishSession uses it later to pick PREVIEW or IDLE.
        previewWanted = wanted
        when {
            // Opening leads to onCameraReady, which starts calibration because the phase is now
            // PREVIEW.
            wanted && phase == Phase.IDLE -> {
                phase = Phase.PREVIEW
                openCamera()
            }
            // Only a preview-only camera is closed here; during a session the camera stays as it
            // is.
            !wanted && phase == Phase.PREVIEW -> {
                closeCamera()
                phase = Phase.IDLE
                publish("Camera closed")
            }
            // Other phases keep their own camera state; nothing to do.
        }
    }

    fun setFocusCheck(on: Boolean) = handler.post { focusCheck = on }

    /** Applies live tuning; opens or restarts the camera as needed. Ignored while a session runs. */
    fun applySettings(new: ShootSettings) = handler.post {
        val running = phase == Phase.SHOOTING || phase == Phase.PAUSED
        // New settings are dropped, not queued, while a session is running or paused.
        if (running) return@post  // running settings are frozen; tuning happens between sessions
        val rawChanged = new.saveDng != settings.saveDng
        val isoChanged = new.iso != settings.iso
        settings = new
        plan = ExposurePlan.of(settings.exposureSec, caps)
        publish()
        // Outside PREVIEW, or before the camera is ready, the new settings are simply used at the
        // next open or calibration.
        if (phase != Phase.PREVIEW || !engine.isReady) return@post
        // Reopening also recalibrates via onCameraReady, so a RAW change covers an ISO change made
        // at the same time.
        if (rawChanged) openCamera()       // output set changes: reopen
        else if (isoChanged) startCalibration()  // noise floor depends on ISO: recalibrate
        else startLight()                  // other changes: restart light streaming
    }

    /** Begins a session. [resume] continues an existing (paused or recovered) record. */
    fun startSession(newSettings: ShootSettings, resume: SessionRecord?) = handler.post {
        // A second start during a running or paused session is ignored; resume and stop are the
        // ways to continue or end it.
        if (phase == Phase.SHOOTING || phase == Phase.PAUSED) return@post
        val problems = newSettings.validate(caps)
        if (problems.isNotEmpty()) {
            callbacks.onStartRejected(problems)
            return@post
        }
        settings = newSettings
        plan = ExposurePlan.of(settings.exposureSec, caps)

        // Resuming clears the end fields of the old record; otherwise the repository creates a
        // fresh record from the settings.
        var rec = resume?.copy(status = SessionStatus.ACTIVE, endedAtMs = 0L, endReason = null)
            ?: repo.newRecord(settings)
        // Photo numbering continues after the highest index already present in the folder.
        val existing = runCatching { writer.nextIndex(rec.folderDate) }.getOrDefault(1)
        // maxOf keeps the larger value, so existing files are never overwritten. For example, if
        // the record says 5 and the folder says 13, numbering goes on at 13. If the folder query
        // fails, the default of 1 leaves the record's own index in place.
        rec = rec.copy(nextIndex = maxOf(rec.nextIndex, existing))
        record = rec
        repo.save(rec)

        // All per-session counters and timers are reset so that the first light frame after
        // calibration opens a stack at once.
        phase = Phase.SHOOTING
        stopReason = null
        pendingWrites = 0
        reopenAttempts = 0
        storageWarned = false
        activeSince = SystemClock.elapsedRealtime()
        nextStackAt = 0L
        scheduledAt = 0L
        stack = null
        // The thumbnail is kept only when continuing a record; any summary from the last session
        // is cleared.
        SessionHub.update {
            it.copy(
                lastThumb = if (resume != null) it.lastThumb else null,
                summary = null,
                exportStatus = null
            )
        }

        // An open camera is reused only when its RAW output matches saveDng; otherwise it is
        // reopened and calibrated from onCameraReady.
        if (engine.isReady && engine.rawEnabled == settings.saveDng) {
            startCalibration()
        } else {
            openCamera()
        }
        publish()
        Log.i(TAG, "Session ${record!!.id} started: ${plan.describe(settings.stackMode)}, " +
                "ISO ${settings.iso}, interval ${settings.intervalSec}s")
    }

    /** Pauses the session; the photo in progress is dropped. */
    fun pause(reason: PauseReason) = handler.post {
        if (phase != Phase.SHOOTING) return@post
        // A pause drops the photo in progress without counting it as failed.
        abandonStack(failure = null)
        when (reason) {
            // Thermal and camera-failure pauses free the camera entirely.
            PauseReason.THERMAL, PauseReason.CAMERA -> closeCamera()
            else -> stopStreaming()
        }
        // Must run before the phase changes, because accumulateActive only adds time while the
        // phase is SHOOTING.
        accumulateActive()
        phase = Phase.PAUSED
        record = record?.copy(status = SessionStatus.PAUSED)
        record?.let(repo::save)
        // The status depends on whether the camera stayed open: non-thermal, non-camera pauses
        // only stop streaming.
        publish(status = if (engine.isReady) "Camera idle (paused)" else "Camera closed (paused)",
            pauseReason = reason)
        Log.i(TAG, "Paused: $reason")
    }

    fun resume() = handler.post {
        // Timers are reset as in startSession. The noise floor is always measured again, because
        // conditions may have changed during the pause.
        if (phase != Phase.PAUSED) return@post
        phase = Phase.SHOOTING
        activeSince = SystemClock.elapsedRealtime()
        nextStackAt = 0L
        scheduledAt = 0L
        reopenAttempts = 0
        record = record?.copy(status = SessionStatus.ACTIVE)
        record?.let(repo::save)
        if (engine.isReady) startCalibration() else openCamera()
        publish()
        Log.i(TAG, "Resumed")
    }

    /**
     * requestStop ignores calls outside a running or paused session and repeats while a stop is
     * already in progress.
     */
    fun stop(reason: String) = handler.post { requestStop(reason) }

    /**
     * Read from the shared hub state, so it reflects the last value that publish pushed.
     */
    fun currentPauseReason(): PauseReason? = SessionHub.state.value.pauseReason

    /**
     * The camera is closed and both threads are stopped from inside the pipeline thread, after the
     * work already queued there.
     */
    fun release() {
        handler.post {
            closeCamera()
            thread.quitSafely()
            callbackThread.quitSafely()
        }
        // Lets queued writes finish.
        writerExecutor.shutdown()
    }

    // === Camera lifecycle =======================================================================

    private fun openCamera() {
        // The stream is marked inactive before opening; onCameraReady or onCameraError continues
        // from here.
        streaming = false
        publish("Opening camera")
        engine.open(withRaw = settings.saveDng)
    }

    private fun closeCamera() {
        streaming = false
        calibrating = false
        dropEarlyImages()
        // Held images are closed before the engine closes, so no reader buffer outlives the
        // camera.
        engine.close()
    }

    private fun stopStreaming() {
        streaming = false
        // Unlike closeCamera, this keeps the device open for a quick restart on resume.
        engine.stopRepeating()
    }

    override fun onCameraReady() {
        // Called on every ready event, so a DNG request that the camera dropped is reported again
        // after each reopen.
        warnIfRawUnavailable()
        when (phase) {
            Phase.SHOOTING, Phase.PREVIEW -> startCalibration()
            else -> publish("Camera ready")
        }
    }

    /** A dropped RAW target must be visible to the user, not only to the log. */
    private fun warnIfRawUnavailable() {
        if (settings.saveDng && !engine.rawEnabled) {
            SessionHub.addError("RAW/DNG is not available with this camera configuration; " +
                "saving JPEG only")
        }
    }

    /** Starts the noise-floor measurement with a repeating dark-tagged request. */
    private fun startCalibration() {
        // Without a device nothing starts; a later onCameraReady starts calibration again.
        val device = engine.device() ?: return
        // A new tag each time, so dark frames from an earlier calibration are never counted as
        // samples of this one.
        darkTag = ++requestCounter
        lightTag = -1              // nothing routable until light streaming starts
        lightSince = Long.MAX_VALUE  // and no frame is attributable to light yet
        // Any photo in progress is dropped without counting as failed, because its frames would
        // mix two noise floors.
        abandonStack(failure = null)  // drop the photo in progress
        darkSamples = 0
        calibrating = true
        val request = requests.build(device, engine.targets, settings,
            plan.subExposureNs, dark = true, tag = darkTag)
        // If setRepeating fails, streaming stays false, so the ticker does not report a stall for
        // a stream that never started.
        if (engine.setRepeating(request)) {
            streaming = true
            lastFrameElapsed = SystemClock.elapsedRealtime()
            publish("Measuring sensor noise floor")
        }
    }

    private fun startLight() {
        val device = engine.device() ?: return
        calibrating = false
        // Reset so that only frames at or after the first start of this light request can be
        // inferred as light by tagOf.
        lightSince = Long.MAX_VALUE   // no frame is light until the first light capture starts
        lightTag = ++requestCounter
        val request = requests.build(device, engine.targets, settings,
            plan.subExposureNs, tag = lightTag)
        if (engine.setRepeating(request)) {
            streaming = true
            lastFrameElapsed = SystemClock.elapsedRealtime()
            publish("Streaming ${formatSec(plan.subExposureNs / 1e9)} sub-frames · ISO ${settings.iso}")
        }
    }

    /**
     * Streaming and calibration flags are cleared at once, so the stall check and the dark-frame
     * path stay idle until the camera is back.
     */
    override fun onCameraError(message: String) {
        streaming = false
        calibrating = false
        SessionHub.addError(message)
        when (phase) {
            Phase.SHOOTING -> {
                // The photo in progress is dropped with a failure, so it is counted and logged.
                abandonStack("camera error: $message")
                // Unplanned closes back off and give up loudly after MAX_REOPEN_ATTEMPTS.
                reopenAttempts++
                if (reopenAttempts > MAX_REOPEN_ATTEMPTS) {
                    callbacks.onAlert("Camera keeps failing", "$message. Session paused; tap Resume to retry.")
                    pause(PauseReason.CAMERA)
                    return
                }
                // Attempts 1 to 5 wait 2, 5, 10, 20 and 30 s; the coercion only keeps the index
                // inside the array.
                val delay = REOPEN_BACKOFF_MS[(reopenAttempts - 1).coerceAtMost(REOPEN_BACKOFF_MS.lastIndex)]
                publish("Camera lost: reopening in ${delay / 1000} s (attempt $reopenAttempts/$MAX_REOPEN_ATTEMPTS)")
                handler.postDelayed({
                    // Checked again when the delay expires, because the session may have been
                    // paused, stopped or already reopened by then.
                    if (phase == Phase.SHOOTING && !engine.isReady) openCamera()
                }, delay)
            }
            Phase.PREVIEW -> {
                publish("Camera unavailable: $message")
                // Preview retries every 3 s with no attempt limit and no backoff.
                handler.postDelayed({
                    if (phase == Phase.PREVIEW && !engine.isReady) openCamera()
                }, 3_000)
            }
            else -> publish("Camera closed")
        }
    }

    // === Capture routing ========================================================================

    override fun onFrameStarted(request: CaptureRequest, timestampNs: Long, frameNumber: Long) {
        // Requests without an Int tag are ignored entirely: they are neither routed nor assigned.
        val tag = request.tag as? Int ?: return
        // Recorded right away so early-delivered images can be classified at insert time.
        tagByTs[timestampNs] = tag
        tagOrder.addLast(timestampNs)
        // Evicts the oldest timestamps once more than 256 are held, keeping the concurrent map
        // bounded.
        while (tagOrder.size > 256) tagByTs.remove(tagOrder.removeFirst())
        handler.post {
            tsByFrame[frameNumber] = timestampNs
            // lightSince becomes the earliest start of the current light request; later images
            // that arrive before their own start can then be classified as light.
            if (!calibrating && tag == lightTag && timestampNs < lightSince) {
                lightSince = timestampNs
            }
            // Assignment happens at capture start, so the order of stack frames follows the sensor
            // and not image delivery.
            assignFrame(tag, timestampNs)
            if (DIAG) Log.d(TAG, "started ts=${timestampNs / 1_000_000} frame=$frameNumber " +
                "tag=$tag early=${earlyYuv.size}/${earlyRaw.size}")
            // Images that were held because they came before this start are now processed with a
            // known tag.
            earlyYuv.remove(timestampNs)?.let { processYuv(it) }
            earlyRaw.remove(timestampNs)?.let { processRaw(it) }
        }
    }

    /** Adds [ts] to the open stack when its [tag] was the light capture, or opens a new stack
     *  when one is due. Idempotent per timestamp. */
    private fun assignFrame(tag: Int, ts: Long) {
        // decided holds only 128 timestamps, so idempotence covers only recent frames.
        if (decided.containsKey(ts)) return
        decided[ts] = true
        // The timestamp is still marked as decided even when it is rejected, so a frame seen
        // during calibration or a stop is never assigned later.
        if (phase != Phase.SHOOTING || tag != lightTag || stopReason != null) return
        val now = SystemClock.elapsedRealtime()
        val s = stack
        if (s == null) {
            // nextStackAt of 0, after a start, resume or abandon, lets the first light frame open
            // a stack at once.
            if (now >= nextStackAt) {
                // The photo keeps its scheduled time if it starts within one sub-exposure
                // (+0.5 s) of it, so the interval does not drift.
                val start = if (scheduledAt > 0 && now - scheduledAt <= plan.subExposureNs / 1_000_000L + 500)
                    scheduledAt else now
                // The frame that opens the stack is its first assigned sub-frame.
                stack = Stack(System.currentTimeMillis(), now, plan.frames, start)
                    .also { it.assigned.add(ts) }
                // Resets the stacker's accumulators for the chosen mode before the first image is
                // added.
                stacker.begin(settings.stackMode)
                SessionHub.update { it.copy(stackProgress = 0, stackFrames = plan.frames, nextPhotoAtElapsed = 0L) }
            }
        } else if (s.assigned.size < s.frames) {
            // Only the first [frames] light frames belong to the stack.
            s.assigned.add(ts)
        }
    }

    override fun onFrameResult(request: CaptureRequest, result: TotalCaptureResult) {
        // Results are handled on the pipeline thread, so that resultByTs and stack stay
        // single-threaded.
        handler.post { handleResult(request, result) }
    }

    private fun handleResult(request: CaptureRequest, result: TotalCaptureResult) {
        // Results without a sensor timestamp cannot be matched to a frame and are dropped.
        val ts = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
        resultByTs[ts] = result
        // A late result may be the last thing an otherwise complete stack is waiting for.
        stack?.let { if (ts in it.assigned) maybeFinish(it) }

        val now = SystemClock.elapsedRealtime()
        // The camera-reported values in the status line are refreshed at most once per second, and
        // only for light frames.
        if (request.tag == lightTag && now - lastReportElapsed > 1_000) {
            lastReportElapsed = now
            // Values the camera reports it actually applied, shown in the UI.
            val exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
            val iso = result.get(CaptureResult.SENSOR_SENSITIVITY)
            val focus = result.get(CaptureResult.LENS_FOCUS_DISTANCE)
            val awb = result.get(CaptureResult.CONTROL_AWB_MODE)
            SessionHub.update {
                it.copy(sensorReport = "Camera reports: ${exposure?.let { e -> formatSec(e / 1e9) } ?: "?"}" +
                        " · ISO ${iso ?: "?"} · focus ${focus?.let { f -> "%.3f D".format(f) } ?: "?"}" +
                        " · AE off · AWB ${if (awb == CameraMetadata.CONTROL_AWB_MODE_OFF) "manual" else "auto"}" +
                        " · flash off")
            }
        }
    }

    /**
     * The throttle timestamp for the camera-reported status line in handleResult.
     */
    private var lastReportElapsed = 0L

    override fun onFrameFailed(request: CaptureRequest, frameNumber: Long, reason: String) {
        // Flushed requests are not a degraded camera.
        if (reason == "flushed") return
        handler.post { handleFailure(frameNumber, reason) }
    }

    /**
     * If the frame number is no longer in tsByFrame, ts is null: the failure is still counted, but
     * the stack is kept.
     */
    private fun handleFailure(frameNumber: Long, reason: String) {
        val ts = tsByFrame[frameNumber]
        // framesFailed is only persisted with the next repo.save of the record.
        record = record?.copy(framesFailed = (record?.framesFailed ?: 0) + 1)
        val s = stack
        if (s != null && ts != null && ts in s.assigned) {
            abandonStack("sub-frame $reason")
        }
    }

    // === Image handling =========================================================================

    override fun onYuv(image: Image) {
        if (DIAG) Log.d(TAG, "yuv ts=${image.timestamp / 1_000_000} known=${tagByTs.containsKey(image.timestamp)}")
        // Runs on the pipeline thread (the engine's readers deliver on handler); tagOf reads
        // tagByTs, which onFrameStarted fills from the camera callback thread.
        val tag = tagOf(image.timestamp)
        if (tag != null) {
            // Safe to repeat, because decided makes assignFrame act only once per timestamp.
            assignFrame(tag, image.timestamp)  // safety net in case starts/yuv arrive swapped
            processYuv(image)
        } else {
            // An unknown image taken before lightSince waits in earlyYuv until onFrameStarted
            // brings its tag.
            hold(earlyYuv, image)
        }
    }

    override fun onRaw(image: Image) {
        if (DIAG) Log.d(TAG, "raw ts=${image.timestamp / 1_000_000} known=${tagByTs.containsKey(image.timestamp)}")
        val tag = tagOf(image.timestamp)
        if (tag != null) {
            assignFrame(tag, image.timestamp)
            processRaw(image)
        } else {
            hold(earlyRaw, image)
        }
    }

    /**
     * The capture tag of [ts]; a timestamp not yet seen counts as light once it is at or after
     * [lightSince].
     */
    private fun tagOf(ts: Long): Int? = tagByTs[ts] ?: if (ts >= lightSince) lightTag else null

    /**
     * Always closes the image, which returns its buffer to the reader.
     */
    private fun processYuv(image: Image) {
        try {
            val ts = image.timestamp
            val now = SystemClock.elapsedRealtime()
            // Dark frames also count as liveness, so the stall check covers calibration too.
            lastFrameElapsed = now

            val tag = tagOf(ts)
            if (calibrating && tag == darkTag) {
                darkSamples++
                if (darkSamples >= 2) {          // the second dark frame gives the noise floor
                    // The first dark frame is only counted, and the second one is measured.
                    bias = stacker.measureBias(image)
                    Log.i(TAG, "Noise floor at ISO ${settings.iso}: $bias")
                    // Calibration ends by starting light streaming with a new lightTag.
                    startLight()
                }
                // Dark frames never reach the stack or the preview.
                return
            }

            val s = stack
            // Membership in assigned, not the tag, decides whether a frame is stacked, so frames
            // beyond frames are left out.
            if (s != null && ts in s.assigned) {
                stacker.addYuv(image)
                s.yuv++
                SessionHub.update { it.copy(stackProgress = s.yuv, stackFrames = s.frames) }
                // Called after each image, because this may be the last one the stack needs.
                maybeFinish(s)
            }

            // Live preview: light frames only, at most one per PREVIEW_INTERVAL_MS.
            if (previewWanted && tag == lightTag &&
                now - lastPreviewElapsed >= PREVIEW_INTERVAL_MS) {
                // The throttle is advanced only when a preview is actually rendered.
                lastPreviewElapsed = now
                SessionHub.preview.value = stacker.previewFrom(
                    image, plan.frames, settings.outputEv, settings.stackMode,
                    caps.sensorOrientation, crop = focusCheck, bias = bias)
            }
        } catch (e: Exception) {
            Log.e(TAG, "YUV frame", e)
            // A failed image invalidates the whole photo, which is counted as failed.
            abandonStack("frame processing failed: ${e.message}")
        } finally {
            image.close()
        }
    }

    private fun processRaw(image: Image) {
        try {
            val s = stack
            // RAW frames are stacked only when the engine really has a RAW output and the frame
            // belongs to the open stack.
            if (s != null && engine.rawEnabled && image.timestamp in s.assigned) {
                stacker.addRaw(image)
                s.raw++
                maybeFinish(s)
            }
        } catch (e: Exception) {
            Log.e(TAG, "RAW frame", e)
            abandonStack("RAW processing failed: ${e.message}")
        } finally {
            image.close()
        }
    }

    /**
     * The identity check ignores calls for a stack that has already been finished or abandoned.
     */
    private fun maybeFinish(s: Stack) {
        if (stack !== s) return
        // With RAW enabled, both the YUV and the RAW counts must reach frames.
        if (s.yuv < s.frames || (engine.rawEnabled && s.raw < s.frames)) return
        // Recorded only once, so the 2 s grace counts from the moment the last image arrived.
        if (s.imagesDoneAt == 0L) s.imagesDoneAt = SystemClock.elapsedRealtime()
        // Wait for the last sub-frame's capture result, for at most 2 s after the images.
        val last = s.assigned.last()
        // The last assigned timestamp is the newest sub-frame; without its result after 2 s,
        // finishStack uses the newest earlier result it can find.
        if (resultByTs[last] != null || SystemClock.elapsedRealtime() - s.imagesDoneAt >= 2_000) {
            finishStack(s)
        }
    }

    /**
     * Does nothing when no stack is open, so pauses, stops and recalibrations can always call it.
     */
    private fun abandonStack(failure: String?) {
        val s = stack ?: return
        stack = null
        // Clearing the schedule lets the next light frame start a new photo at once instead of
        // waiting for the old interval.
        nextStackAt = 0L
        scheduledAt = 0L
        SessionHub.update { it.copy(stackProgress = 0) }
        // Only abandonments with a failure reason count as failed photos and are logged.
        if (failure != null) {
            // Without a record, the failed photo is neither counted nor logged.
            val rec = record?.let { it.copy(photosFailed = it.photosFailed + 1) } ?: return
            record = rec
            // An index of 0 and an empty file name mark a photo that was never written.
            repo.appendCapture(rec, CaptureLog(
                index = 0, name = "", ok = false, wallTime = s.startWallMs,
                frames = s.yuv, subExposureNs = plan.subExposureNs,
                resultExposureNs = null, resultIso = null, resultFocus = null,
                bias = bias.y, saveMs = 0, bytes = 0, note = failure))
            repo.save(rec)
            SessionHub.addError("Photo discarded: $failure")
            publish()
        }
    }

    /**
     * Finishes the closed stack into NV21 (and RAW) buffers and queues the photo for writing.
     * Runs on [handler].
     */
    private fun finishStack(s: Stack) {
        // The stack is detached first, so maybeFinish and the ticker no longer act on it.
        stack = null
        // Scheduling starts from the photo's scheduled time, not its finish time, so the interval
        // does not drift with processing.
        scheduledAt = s.scheduledStart + (settings.intervalSec * 1000.0).toLong()
        nextStackAt = scheduledAt - plan.subExposureNs / 2_000_000L

        // Without a record nothing is written, though the schedule above has already moved on.
        val rec = record ?: return
        val index = rec.nextIndex
        // The index is taken before the buffer wait, so a photo dropped for backlog still uses up
        // its number.
        record = rec.copy(nextIndex = index + 1)
        val baseName = "IMG_%06d".format(index)

        // May block the pipeline thread for up to 10 s while the writer frees a buffer.
        val nv21 = takeNv21(caps.yuvSize)
        if (nv21 == null) {
            // No buffer came free: the writer is far behind.
            abandonStackCounted("writer backlog: previous photos still saving", s)
            // The photo has been counted as failed through abandonStackCounted; stacker output is
            // left unused.
            return
        }
        stacker.finishNv21(nv21, bias, settings.outputEv)
        // If no RAW buffer comes free within 20 s, this photo is written as JPEG only.
        val rawBuffer = if (engine.rawEnabled) takeRaw() else null
        rawBuffer?.let { stacker.finishRaw(it) }
        // The thumbnail is taken from the finished NV21 buffer before it is handed to the writer.
        val thumb = stacker.thumbnailFrom(nv21, caps.sensorOrientation)

        var found: TotalCaptureResult? = null
        // Searches from the newest sub-frame backwards for a capture result that is still held.
        for (ts in s.assigned.reversed()) {
            found = resultByTs[ts]
            if (found != null) break
        }
        val finalResult = found
        val resultExposure = finalResult?.get(CaptureResult.SENSOR_EXPOSURE_TIME)
        val resultIso = finalResult?.get(CaptureResult.SENSOR_SENSITIVITY)
        val resultFocus = finalResult?.get(CaptureResult.LENS_FOCUS_DISTANCE)

        val mismatch = buildList {
            // A 5% tolerance: with 4 s sub-frames the limit is 0.2 s, so a reported 3.7 s is
            // flagged. For ISO 1600 the limit is 80.
            if (resultExposure != null && abs(resultExposure - plan.subExposureNs) > plan.subExposureNs * 0.05)
                add("sensor reported ${formatSec(resultExposure / 1e9)} sub-exposure")
            if (resultIso != null && abs(resultIso - settings.iso) > settings.iso * 0.05)
                add("sensor reported ISO $resultIso")
        }
        // A text line built from the settings and written with the photo; kelvin is named only
        // when the device supports it.
        val description = buildString {
            append("Prinonex Meteor Hunter: "); append(plan.describe(settings.stackMode))
            append(", ISO "); append(settings.iso)
            append(", focus "); append(if (settings.focusDiopters == 0f) "infinity" else "%.2f D".format(settings.focusDiopters))
            append(", WB "); append(if (settings.wbMode == WbMode.KELVIN && requests.kelvinSupported) "${settings.kelvin} K" else "auto")
            if (settings.outputEv != 0f) append(", output %+.1f EV".format(settings.outputEv))
        }
        // Focus distance is recorded only on devices with manual focus.
        val meta = PhotoMeta(
            takenAtMs = s.startWallMs,
            totalExposureSec = plan.totalNs / 1e9,
            frames = plan.frames,
            subExposureSec = plan.subExposureNs / 1e9,
            iso = settings.iso,
            focusDiopters = if (caps.manualFocus) settings.focusDiopters else null,
            description = description,
            outputEv = settings.outputEv,
            manualWb = settings.wbMode == WbMode.KELVIN && requests.kelvinSupported,
            sensorOrientation = caps.sensorOrientation,
            aperture = caps.aperture,
            focalLengthMm = caps.focalLengthMm)

        // The countdown to the next photo and the new thumbnail are shown at once, before the file
        // is saved.
        SessionHub.update {
            it.copy(stackProgress = 0, nextPhotoAtElapsed = nextStackAt, lastThumb = thumb,
                lastResultLine = "Last: ${resultExposure?.let { e -> formatSec(e / 1e9) } ?: "?"} × ${plan.frames}" +
                        ", ISO ${resultIso ?: "?"}, focus ${resultFocus?.let { f -> "%.2f D".format(f) } ?: "?"}")
        }

        // Archive write off the capture path, with its results frozen in now.
        val stackWord = if (settings.stackMode == StackMode.MAX) "per-pixel maximum" else "per-pixel mean"
        val stackLine = "$stackWord of ${s.raw} sub-frames of ${formatSec(plan.subExposureNs / 1e9)}"
        // Counted before the task is queued, so a stop requested while this write runs waits for
        // it.
        pendingWrites++
        val folderDate = rec.folderDate
        // Captured so that a recalibration before the write completes cannot change the bias
        // logged for this photo.
        val biasCopy = bias
        // The writer task uses only values captured here and the thread-safe pools; its results go
        // back to handler.
        writerExecutor.execute {
            val t0 = SystemClock.elapsedRealtime()
            var written: SavedFile? = null
            var writeError: String? = null
            var rawNote = ""
            try {
                written = writer.writeJpeg(nv21, caps.yuvSize, "$baseName.jpg", folderDate, meta)
                // A DNG needs the capture metadata; without a result it is skipped and a note is
                // added.
                if (rawBuffer != null && finalResult != null) {
                    val dng = writer.writeDng(chars, finalResult, rawBuffer, caps.rawSize!!,
                        "$baseName.dng", folderDate, meta, stackLine)
                    rawNote = "; dng ${dng.displayName} ${dng.bytes} B"
                } else if (rawBuffer != null) {
                    rawNote = "; dng skipped (no capture metadata)"
                }
            } catch (e: Exception) {
                Log.e(TAG, "save $baseName", e)
                writeError = e.message ?: e.toString()
            } finally {
                // Buffers go back to the pools whatever the outcome.
                nv21Pool.offer(nv21)
                // Returning the buffers here unblocks a takeNv21 or takeRaw that may be waiting on
                // the pipeline thread.
                if (rawBuffer != null) rawPool.offer(rawBuffer)
            }
            val elapsed = SystemClock.elapsedRealtime() - t0

            // The booking is posted back, so the record is only changed on the pipeline thread.
            handler.post {
                onPhotoWritten(index, baseName, written, writeError, s, resultExposure, resultIso,
                    resultFocus, biasCopy, elapsed, mismatch, rawNote)
            }
        }

        // Run after each queued photo, so that a photo limit counted with pendingWrites stops the
        // session right away.
        checkPlannedEnd()
        publish()
    }

    /**
     * Puts the detached stack back so that abandonStack proceeds and counts it as a failed photo.
     */
    private fun abandonStackCounted(reason: String, s: Stack) { stack = s; abandonStack(reason) }

    /** Books a finished write into the record and the capture log. Runs on [handler]. */
    private fun onPhotoWritten(
        index: Int,
        baseName: String,
        saved: SavedFile?,
        error: String?,
        s: Stack,
        resultExposure: Long?,
        resultIso: Int?,
        resultFocus: Float?,
        biasUsed: FrameStacker.Bias,
        saveMs: Long,
        mismatch: List<String>,
        dngNote: String
    ) {
        // Decremented even when the record is gone, so a pending stop can still reach zero.
        pendingWrites--
        val rec = record ?: return
        val updated = if (saved != null) {
            // A saved photo shows the camera is working again, so the reopen backoff starts over.
            reopenAttempts = 0
            rec.copy(photosOk = rec.photosOk + 1,
                bytesWritten = rec.bytesWritten + saved.bytes,
                lastPhotoAtMs = s.startWallMs,
                lastPhotoName = saved.displayName,
                lastPhotoUri = saved.uri.toString())
        } else {
            rec.copy(photosFailed = rec.photosFailed + 1)
        }
        record = updated
        // Save errors, setting mismatches and the DNG note are merged into one free-text note.
        val notes = (if (error != null) "save failed: $error" else "") +
            (if (mismatch.isNotEmpty()) " mismatch: ${mismatch.joinToString("; ")}" else "") + dngNote
        // The note carries the bias and the notes even for saved photos, so every log entry
        // records its noise floor.
        repo.appendCapture(updated, CaptureLog(
            index = index, name = saved?.displayName ?: "$baseName.jpg",
            ok = saved != null, wallTime = s.startWallMs,
            frames = s.frames, subExposureNs = plan.subExposureNs,
            resultExposureNs = resultExposure, resultIso = resultIso, resultFocus = resultFocus,
            bias = biasUsed.y, saveMs = saveMs,
            bytes = saved?.bytes ?: 0L, note = "bias $biasUsed $notes".trim()))
        repo.save(updated)
        if (error != null) SessionHub.addError("$baseName not saved: $error")
        if (mismatch.isNotEmpty()) {
            SessionHub.addError("$baseName: ${mismatch.joinToString("; ")}")
        }
        Log.i(TAG, "$baseName " +
                "${if (saved != null) "saved" else "FAILED"} in ${saveMs}ms " +
                "(early images so far: $earlyImages) ${notes.trim()}")
        SessionHub.update {
            it.copy(lastPhotoUri = saved?.uri ?: it.lastPhotoUri,
                lastPhotoName = saved?.displayName ?: it.lastPhotoName)
        }
        publish()
        // The last pending write completes a stop that requestStop had to defer.
        if (stopReason != null && pendingWrites == 0) finishSession()
    }

    private fun takeNv21(size: Size): ByteArray? {
        nv21Pool.poll()?.let { return it }
        if (nv21Allocated < 2) {
            // For example, 4000 × 3000 YUV gives 18,000,000 bytes: a full luma plane plus half as
            // much interleaved chroma.
            nv21Allocated++
            return ByteArray(size.width * size.height * 3 / 2)
        }
        // Both buffers pending: the writer is behind. Wait for one, and drop this photo only if
        // none comes free within 10 s.
        return nv21Pool.poll(10, TimeUnit.SECONDS)
    }

    /**
     * With no RAW size, rawAllocated is already set, so every later call waits on the empty pool
     * and returns null.
     */
    private fun takeRaw(): ByteBuffer? {
        rawPool.poll()?.let { return it }
        if (!rawAllocated) {
            rawAllocated = true
            val rs = caps.rawSize ?: return null
            // Two bytes per pixel for the stacked RAW output.
            return ByteBuffer.allocateDirect(rs.width * rs.height * 2)
        }
        // Allows twice the NV21 wait, 20 s, before this photo's DNG is given up.
        return rawPool.poll(20, TimeUnit.SECONDS)
    }

    private fun checkPlannedEnd() {
        val rec = record ?: return
        val reason = buildList {
            // Queued writes count toward the limit. For example, with a limit of 100, 98 saved and
            // 2 pending, the session stops.
            if (settings.maxPhotos > 0 && rec.photosOk + pendingWrites >= settings.maxPhotos)
                add("Photo limit reached")
            // Duration is measured in wall-clock time from the record's start, so time spent
            // paused also counts.
            if (settings.durationMin > 0 &&
                System.currentTimeMillis() - rec.startedAtMs >= settings.durationMin * 60_000L)
                add("Planned duration reached")
        }.firstOrNull()
        // Only the first reason that applies is used as the stop reason.
        if (reason != null) requestStop(reason)
    }

    private fun requestStop(reason: String) {
        if (phase != Phase.SHOOTING && phase != Phase.PAUSED) return
        // Repeated stop requests keep the first reason.
        if (stopReason != null) return
        stopReason = reason
        // A partial photo is dropped without counting; photos already queued still complete.
        abandonStack(failure = null)
        stopStreaming()
        Log.i(TAG, "Stopping: $reason (pending writes $pendingWrites)")
        publish("Finishing: saving last photo")
        // With writes pending, onPhotoWritten finishes the session when the last one is booked.
        if (pendingWrites == 0) finishSession()
    }

    /**
     * Closes the record, then returns the camera to preview or closes it depending on
     * previewWanted.
     */
    private fun finishSession() {
        val reason = stopReason ?: "Stopped"
        // Runs while the phase is still SHOOTING, so the last active stretch is included; it adds
        // nothing if the session was paused.
        accumulateActive()
        record = record?.copy(status = SessionStatus.FINISHED, endedAtMs = System.currentTimeMillis(),
            endReason = reason)
        val finished = record
        finished?.let(repo::save)
        stopReason = null
        // A preview-wanted finish keeps the camera open and goes back to light streaming, without
        // a new calibration.
        phase = if (previewWanted) Phase.PREVIEW else Phase.IDLE
        if (phase == Phase.PREVIEW) {
            if (engine.isReady) startLight() else openCamera()
        } else {
            closeCamera()
        }
        // The pause reason is cleared and the summary is built for the finished record.
        SessionHub.update {
            it.copy(pauseReason = null, stackProgress = 0, nextPhotoAtElapsed = 0L,
                summary = finished?.let { r -> SessionSummary(r, plan.describe(settings.stackMode)) })
        }
        publish(status = if (phase == Phase.PREVIEW) null else "Camera closed")
        // The host is notified last, after the hub already shows the summary.
        finished?.let(callbacks::onSessionFinished)
    }

    /**
     * Adds the time since activeSince and restarts the count, so repeated calls never count a
     * stretch twice.
     */
    private fun accumulateActive() {
        if (phase != Phase.SHOOTING) return
        val now = SystemClock.elapsedRealtime()
        record = record?.let { it.copy(activeMs = it.activeMs + (now - activeSince)) }
        activeSince = now
    }

    // === Device watchdog ========================================================================

    /** Runs on the pipeline thread only. */
    private fun checkStorage() {
        // If free space cannot be read, Long.MAX_VALUE keeps both alerts from firing.
        val free = runCatching { PhotoWriter.freeBytes() }.getOrDefault(Long.MAX_VALUE)
        SessionHub.update { it.copy(device = it.device.copy(freeBytes = free)) }
        // Free space is published in every phase, but only sessions are stopped or warned.
        if (phase != Phase.SHOOTING && phase != Phase.PAUSED) return
        // Stopping is deferred through requestStop, so queued photos are still written.
        if (free < STORAGE_CRITICAL) {
            callbacks.onAlert("Storage full", "Less than 500 MB free. Session stopped; all photos are kept.")
            requestStop("Storage almost full")
        } else if (free < STORAGE_WARN && !storageWarned) {
            storageWarned = true
            callbacks.onAlert("Storage running low", "${free shr 20} MB free. The session stops at 500 MB.")
        }
    }

    // === Publication ============================================================================

    private class BoundedMap<K, V>(private val max: Int) : LinkedHashMap<K, V>(max, 0.75f, false) {
        /**
         * Access order is off, so the eldest entry is the first one inserted; once size exceeds
         * max, it is evicted on each put.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > max
    }

    /**
     * A status of null keeps the previous camera status; the pause reason is kept only while
     * paused.
     */
    private fun publish(status: String? = null, pauseReason: PauseReason? = null) {
        val warnings = buildList {
            // For example, a 10 s interval with a 40 s total exposure gives the back-to-back
            // warning, because a new stack opens as soon as the previous one finishes.
            if (settings.intervalSec < plan.totalNs / 1e9)
                add("Interval is shorter than the exposure: photos will be taken back to back")
            if (settings.wbMode == WbMode.KELVIN && !requests.kelvinSupported)
                add("Kelvin white balance unavailable: using auto")
        }
        SessionHub.update {
            it.copy(phase = phase,
                pauseReason = if (phase == Phase.PAUSED) pauseReason ?: it.pauseReason else null,
                cameraStatus = status ?: it.cameraStatus,
                settings = settings, planDescription = plan.describe(settings.stackMode),
                record = record, warnings = warnings)
        }
        // The host is told after every publication, so its view follows the hub state.
        callbacks.onStatusChanged()
    }
}
