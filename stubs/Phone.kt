/*
 * Stands in for the rest of the phone around the app under Robolectric, and is the harness that
 * tests and the start command drive it with: it installs the camera (CameraSpec) and the scene
 * (Sensor), grants the permissions, sets the storage (ShadowStatFs) and battery (sticky
 * ACTION_BATTERY_CHANGED) readings, and plays Android's part for ShootingService: creates it once,
 * answers binds with its LocalBinder and hands every intent started for it (by the app or by a
 * notification's PendingIntent) to onStartCommand. Time moves only through advance/runUntil,
 * which run every looper and wait for the app's worker threads at each scheduled event.
 */
package com.prinonex.hunter.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraDevice
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import com.prinonex.hunter.service.ShootingService
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.UiState
import libcore.content.type.MimeMap
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import kotlin.math.roundToInt

/**
 * The phone. Use it as a JUnit rule (`@get:Rule val phone = Phone()`, installed before each test
 * and removed after; give it `order = 0` ahead of an activity or Compose rule) or call
 * [install] / [uninstall] yourself.
 *
 * @param camera the rear camera CameraManager lists.
 * @param initialScene what the camera sees at first; [scene] changes it.
 * @param createService create ShootingService at [install], so that a bind (MainActivity's) gets
 *   its binder; when false it is created by the first intent started for it, or by [service].
 */
class Phone(
    val camera: CameraSpec = CameraSpec(),
    private val initialScene: Scene = Scene.nightSky(),
    private val createService: Boolean = true,
) : TestRule {

    val context: Application get() = RuntimeEnvironment.getApplication()

    /** What the camera sees from the next frame on. */
    var scene: Scene
        get() = Sensor.scene
        set(value) { Sensor.scene = value }

    /** While true the camera hangs: open sessions make no frames and call no callbacks. */
    var cameraStalled: Boolean
        get() = Sensor.stalled
        set(value) { Sensor.stalled = value }

    /** While false the camera is gone from CameraManager: opening it fails. */
    var cameraAvailable = true
        set(value) {
            if (value != field) if (value) camera.install(context) else camera.remove(context)
            field = value
        }

    private var host: ServiceController<ShootingService>? = null
    private var startId = 0

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            install()
            try {
                base.evaluate()
            } finally {
                uninstall()
            }
        }
    }

    /** Sets the phone up: camera, scene, permissions, 64 GiB free, battery 80 % charging, the service. */
    fun install(): Phone {
        Sensor.reset()
        Sensor.scene = initialScene
        SessionHub.state.value = UiState()
        SessionHub.preview.value = null
        camera.install(context)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        setFreeStorage(64L shl 30)
        // Android's MediaStore keeps a name's extension when the MIME type maps to it (video/x-msvideo
        // → avi); Robolectric's media provider checks only the extension's own type (avi →
        // video/avi) and renames "x.avi" to "x.avi.avi". Listing avi as video/x-msvideo mends it.
        val mimes = MimeMap.getDefault()
        if (mimes.guessMimeTypeFromExtension("avi") != "video/x-msvideo") {
            MimeMap.setDefaultSupplier { mimes.buildUpon().addMimeMapping("video/x-msvideo", listOf("avi")).build() }
        }
        if (createService) service
        setBattery(80, charging = true)
        return this
    }

    /** Destroys the service (the app then releases the camera and its threads) and stops the sensor. */
    fun uninstall() {
        try {
            host?.destroy()
            settle()
        } finally {
            host = null
            Sensor.reset()
        }
    }

    /** The one ShootingService, created (onCreate) on first use; binds get its LocalBinder. */
    val service: ShootingService
        get() = host?.get() ?: Robolectric.buildService(ShootingService::class.java).create().also {
            host = it
            shadowOf(context).setComponentNameAndServiceForBindService(
                ComponentName(context, ShootingService::class.java), it.get().onBind(null))
        }.get()

    // ---- inputs -----------------------------------------------------------------------------

    /** Free space StatFs reports for shared storage (where Pictures/ lives). */
    fun setFreeStorage(bytes: Long) {
        val blocks = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), maxOf(blocks, 1 shl 25), blocks, blocks)
    }

    /** Sends a sticky ACTION_BATTERY_CHANGED with these readings and lets receivers run. */
    @Suppress("DEPRECATION")
    fun setBattery(percent: Int, charging: Boolean = true, temperatureC: Float = 25f) {
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_AC else 0)
            .putExtra(BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, (temperatureC * 10).roundToInt()))
        settle()
    }

    /** Sets PowerManager's thermal status (PowerManager.THERMAL_STATUS_*) and lets listeners run. */
    fun setThermalStatus(status: Int) {
        shadowOf(context.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(status)
        settle()
    }

    /** The open camera device reports [error] (CameraDevice.StateCallback.ERROR_*) to whoever opened it last. */
    fun failCamera(error: Int = CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
        val callback = ReflectionHelpers.getStaticField<CameraDevice.StateCallback?>(ShadowCameraManager::class.java, "lastCallback")
            ?: error("No camera has been opened")
        val device = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        val task = Runnable { callback.onError(device, error) }
        ReflectionHelpers.getStaticField<Handler?>(ShadowCameraManager::class.java, "lastCallbackHandler")?.post(task)
            ?: ReflectionHelpers.getStaticField<Executor>(ShadowCameraManager::class.java, "lastCallbackExecutor").execute(task)
        settle()
    }

    /** Taps the notification button titled [title] ("Pause", "Resume", "Stop"). */
    fun clickNotificationAction(title: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val action = shadowOf(nm).allNotifications.flatMap { it.actions?.asList().orEmpty() }
            .lastOrNull { it.title == title } ?: error("No notification action \"$title\"")
        action.actionIntent.send()
        settle()
    }

    // ---- screens and files ------------------------------------------------------------------

    /** Creates, starts, resumes and shows [type] with [extras] in its intent. */
    fun <T : Activity> launch(type: Class<T>, extras: Bundle? = null): ActivityController<T> {
        val intent = Intent(context, type).apply { extras?.let(::putExtras) }
        return Robolectric.buildActivity(type, intent).setup().also { settle() }
    }

    /** Draws [activity]'s window into a PNG at [file] (needs @GraphicsMode(NATIVE) for real pixels). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * What the app has published to MediaStore's images: "RELATIVE_PATH/DISPLAY_NAME" (e.g.
     * "Pictures/PrinonexMeteorHunter/2026-12-17/IMG_000001.jpg") to its content Uri, by name.
     */
    fun photos(): Map<String, Uri> {
        val images = MediaStore.Images.Media.getContentUri("external_primary")
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
        return context.contentResolver.query(images, columns, null, null, null)!!.use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(1) + c.getString(2), ContentUris.withAppendedId(images, c.getLong(0))) }
        }.toSortedMap()
    }

    // ---- time -------------------------------------------------------------------------------

    /** Runs everything due now; the clock stays. */
    fun settle() {
        repeat(10_000) {
            var worked = deliverStartedIntents()
            for (looper in loopers()) {
                val s = shadowOf(looper)
                if (!s.isIdle) {
                    // A background looper may quit meanwhile; then it has nothing left to run.
                    try {
                        s.idle()
                    } catch (e: IllegalStateException) {
                        if (looper == Looper.getMainLooper()) throw e
                    }
                    worked = true
                }
            }
            if (waitForWorkers()) worked = true
            if (!worked) return
        }
        error("The app keeps posting work without the clock moving")
    }

    /** Advances the clock by [ms], running each scheduled event at its time. */
    fun advance(ms: Long) {
        run(SystemClock.uptimeMillis() + ms) { false }
    }

    /**
     * Advances the clock event by event until [done] holds; fails after [timeoutMs] of
     * simulated time, naming [what].
     */
    fun runUntil(what: String, timeoutMs: Long = 120_000, done: () -> Boolean) {
        check(run(SystemClock.uptimeMillis() + timeoutMs, done)) { "Timed out after $timeoutMs ms waiting for $what" }
    }

    private fun run(endUptime: Long, done: () -> Boolean): Boolean {
        while (true) {
            settle()
            if (done()) return true
            val now = SystemClock.uptimeMillis()
            if (now >= endUptime) return false
            val next = loopers().map { shadowOf(it).nextScheduledTaskTime.toMillis() }
                .filter { it > now }.minOrNull() ?: endUptime
            ShadowSystemClock.advanceBy(Duration.ofMillis(minOf(next, endUptime) - now))
        }
    }

    private fun loopers(): List<Looper> =
        ShadowLooper.getAllLoopers().filter {
            it == Looper.getMainLooper() || (it.thread.isAlive && !ReflectionHelpers.getField<Boolean>(it.queue, "mQuitting"))
        }

    /** Hands intents started for ShootingService to onStartCommand; skips binds (no action). */
    private fun deliverStartedIntents(): Boolean {
        var any = false
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return any
            if (intent.action == null || intent.component?.className != ShootingService::class.java.name) continue
            any = true
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** Waits (real time, at most 30 s) while one of the app's worker threads is running. */
    private fun waitForWorkers(): Boolean {
        val deadline = System.nanoTime() + 30_000_000_000L
        var waited = false
        while (System.nanoTime() < deadline) {
            var group = Thread.currentThread().threadGroup
            while (group.parent != null) group = group.parent
            val threads = arrayOfNulls<Thread>(group.activeCount() + 16)
            val busy = threads.take(group.enumerate(threads, true)).filterNotNull().any { t ->
                WORKERS.any { t.name.startsWith(it) } &&
                    (t.state == Thread.State.RUNNABLE || t.state == Thread.State.BLOCKED)
            }
            if (!busy) return waited
            waited = true
            Thread.sleep(1)
        }
        return waited
    }

    private companion object {
        /** Threads the app runs work on outside any looper. */
        val WORKERS = listOf("gmh-writer", "DefaultDispatcher-worker")
    }
}
