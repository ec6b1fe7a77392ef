/*
 * Runs a shooting session as a foreground service. Start, pause, resume and stop arrive as intent
 * actions, from the app or from the notification's buttons, and onStartCommand passes them to the
 * controller; a start first takes foreground state and a wake lock. The controller reports back
 * through the callback methods, which refresh the progress notification, post alerts, and drop the
 * wake lock and foreground state before stopSelf. Battery broadcasts and thermal changes both
 * write device readings into SessionHub and then run the shared onDeviceChanged check, which
 * pauses or resumes shooting.
 */
package com.prinonex.hunter.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.prinonex.hunter.MainActivity
import com.prinonex.hunter.R
import com.prinonex.hunter.session.PauseReason
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.SessionRepository
import com.prinonex.hunter.session.SessionStatus
import com.prinonex.hunter.session.ShootSettings

import org.json.JSONObject

/**
 * Foreground camera service running a shooting session. The SessionController
 * owns camera, timing and state; this class wires it to the Android lifecycle
 * (wake lock, foreground notification) and watches battery and thermal
 * conditions: it warns when the charger is removed, stops the session on low
 * battery and pauses shooting while the phone is too hot.
 */
class ShootingService : Service(), SessionController.Callbacks {

    /**
     * The action strings are set on the notification buttons' intents by actionIntent, and
     * onStartCommand matches on them; both extras carry JSON text.
     */
    companion object {
        const val TAG = "GMH-Service"
        const val ACTION_START = "com.prinonex.hunter.START"
        const val ACTION_PAUSE = "com.prinonex.hunter.PAUSE"
        const val ACTION_RESUME = "com.prinonex.hunter.RESUME"
        const val ACTION_STOP = "com.prinonex.hunter.STOP"
        const val EXTRA_SETTINGS = "settings"
        const val EXTRA_RESUME = "resume"

        /**
         * HOT_BATTERY_C and COOL_BATTERY_C form a band: a pause at 45 °C resumes only below 40 °C,
         * so a reading that hovers near 45 does not toggle pause and resume on every broadcast.
         */
        const val LOW_BATTERY_PCT = 15       // at or below this, not charging -> stop
        const val HOT_BATTERY_C = 45f        // at or above this -> thermal pause
        const val COOL_BATTERY_C = 40f       // resume thermal pause below this
        /**
         * 16 hours is 57,600,000 ms; with this timeout the system drops the lock even if neither
         * onSessionFinished nor onDestroy releases it.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 16 * 60 * 60 * 1000L
        private const val CHANNEL_SESSION = "session"
        private const val CHANNEL_ALERTS = "alerts"
        /**
         * The progress notification keeps one id, so each update replaces it; alerts share
         * ALERT_ID, so a newer alert replaces the previous one; the summary has its own id, so no
         * later alert overwrites it.
         */
        private const val NOTIFICATION_ID = 1
        private const val ALERT_ID = 2
        private const val SUMMARY_ID = 3

        /**
         * Builds the thermal text in the overheating alert; any status not listed gives "unknown".
         */
        fun thermalLabel(status: Int) = when (status) {
            PowerManager.THERMAL_STATUS_NONE -> "normal"
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
            else -> "unknown"
        }
    }

    /**
     * A client bound in the same process gets the service instance directly, and through it the
     * controller.
     */
    inner class LocalBinder : Binder() {
        val service: ShootingService get() = this@ShootingService
    }

    private val binder = LocalBinder()
    private lateinit var notifications: NotificationManager
    private lateinit var power: PowerManager
    /**
     * Assigned only in onCreate; reading it earlier throws, because it is lateinit.
     */
    lateinit var controller: SessionController
        private set
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * True only after startForeground succeeded; the teardown paths use it to call stopForeground
     * only when needed, and onStatusChanged uses it to skip notification updates.
     */
    private var foreground = false
    /**
     * Set only when this class paused for heat, so onDeviceChanged never resumes a pause that the
     * user asked for.
     */
    private var thermalPaused = false
    /**
     * Makes the charger warning fire once per unplug rather than on every battery broadcast.
     */
    private var unplugWarned = false
    /**
     * Together with lastNotifiedPhase, this throttles progress-notification refreshes in
     * onStatusChanged.
     */
    private var lastNotifyElapsed = 0L
    private var lastNotifiedPhase: Phase? = null
    private var lastNotifiedPhotos = 0

    // ---- lifecycle ----------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(NotificationManager::class.java)
        power = getSystemService(PowerManager::class.java)
        createChannels()
        // Publish an unfinished, restorable record to the UI.
        val restored = SessionRepository(this).current()
        // A null record, or one already FINISHED, leaves the hub unchanged.
        if (restored != null && restored.status != SessionStatus.FINISHED) {
            SessionHub.update { it.copy(record = restored) }
        }
        // The controller must exist before the receiver and listener below are registered, since
        // their callbacks call into it.
        controller = SessionController(this, this)
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the latest battery
        // reading right after registering.
        ContextCompat.registerReceiver(
            this, batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The listener runs on the main executor, the same thread as the receiver, so both paths
        // touch the flags from one thread.
        power.addThermalStatusListener(mainExecutor, thermalListener)
        // Fills device.thermalStatus once at creation, without waiting for a change event.
        updateThermal(power.currentThermalStatus)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing settings extra is parsed as an empty JSON object; malformed JSON makes
                // the JSONObject constructor throw.
                val settings = ShootSettings.fromJson(
                    JSONObject(intent.getStringExtra(EXTRA_SETTINGS) ?: "{}"),
                )
                // Without the resume extra, null goes to startSession.
                val resume = intent.getStringExtra(EXTRA_RESUME)
                    ?.let { SessionRecord.fromJson(JSONObject(it)) }
                // The session needs the foreground state; give up if Android refuses it.
                if (!goForeground()) return START_NOT_STICKY
                // Taken only after foreground succeeded; a refused start returns above without
                // holding a lock.
                acquireWakeLock()
                // Both flags are cleared so that state from an earlier session in this service
                // instance does not carry over.
                thermalPaused = false
                unplugWarned = false
                controller.startSession(settings, resume)
            }
            ACTION_PAUSE -> controller.pause(PauseReason.USER)
            ACTION_RESUME -> {
                // An explicit resume also clears the thermal flag; if the phone is still hot, the
                // next device reading pauses it again.
                thermalPaused = false
                controller.resume()
            }
            ACTION_STOP -> controller.stop("Stopped from notification")
        }
        // Not restarted after process death.
        return START_NOT_STICKY
    }

    /**
     * On R (API 30) and later the service declares the camera type; older versions pass 0. On
     * failure it logs, reports to the hub, calls stopSelf and returns false.
     */
    private fun goForeground(): Boolean {
        return try {
            @Suppress("InlinedApi")
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, buildNotification(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                } else 0,
            )
            foreground = true
            true
        } catch (e: Exception) {
            Log.e(TAG, "startForeground", e)
            SessionHub.addError("Android refused to start the background camera service: ${e.message}")
            stopSelf()
            false
        }
    }

    private fun acquireWakeLock() {
        // The isHeld check keeps a second start from creating a second lock.
        if (wakeLock?.isHeld == true) return
        // The lock is not reference-counted, so one release frees it however many times it was
        // acquired.
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrinonexHunter:session")
            .apply { setReferenceCounted(false); acquire(WAKE_LOCK_TIMEOUT_MS) }
    }

    /**
     * onSessionFinished, onStartRejected and onDestroy all call this, so it must cope with no lock
     * held; clearing the field lets the next acquireWakeLock create a new one.
     */
    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    // ---- controller callbacks ----------------------------------------------

    override fun onSessionFinished(record: SessionRecord) {
        // Order: release the lock, remove the ongoing notification, post the summary, then stop
        // the service. A null endReason adds nothing to the text.
        releaseWakeLock()
        if (foreground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            foreground = false
        }
        notifications.notify(
            SUMMARY_ID,
            alertBuilder("Session finished", "${record.photosOk} photos saved, ${record.photosFailed} failed. ${record.endReason ?: ""}").build(),
        )
        stopSelf()
    }

    /**
     * The problems are joined with spaces into one hub error; teardown matches onSessionFinished
     * but posts no summary.
     */
    override fun onStartRejected(problems: List<String>) {
        SessionHub.addError("Cannot start: ${problems.joinToString(" ")}")
        releaseWakeLock()
        if (foreground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            foreground = false
        }
        stopSelf()
    }

    override fun onAlert(title: String, text: String) {
        // Every alert uses ALERT_ID, so only the newest alert stays visible.
        notifications.notify(ALERT_ID, alertBuilder(title, text).build())
    }

    /**
     * Example: with the phase and photo count unchanged, calls at 1000 ms and 3000 ms refresh only
     * once; a call at 6000 ms refreshes again. The first call always refreshes, because lastNotifiedPhase starts
     * as null.
     */
    override fun onStatusChanged() {
        if (!foreground) return
        val phase = SessionHub.state.value.phase
        val photos = SessionHub.state.value.record?.photosOk ?: 0
        val now = SystemClock.elapsedRealtime()
        // Refresh at most every 5 s, or on phase changes and new photos
        if (phase != lastNotifiedPhase || photos != lastNotifiedPhotos || now - lastNotifyElapsed >= 5_000) {
            lastNotifiedPhase = phase
            lastNotifiedPhotos = photos
            lastNotifyElapsed = now
            notifications.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    // ---- device watchdogs ----------------------------------------------------

    private val thermalListener = PowerManager.OnThermalStatusChangedListener { updateThermal(it) }

    private fun updateThermal(status: Int) {
        // The new status is stored first, because onDeviceChanged reads it back from the hub.
        SessionHub.update { it.copy(device = it.device.copy(thermalStatus = status)) }
        onDeviceChanged()
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Example: level 37 on scale 50 gives 74%. A missing level gives -1, which the
            // low-battery stop below ignores.
            val percent = if (level >= 0) level * 100 / scale else -1
            // Any nonzero plugged value counts as charging, whatever the power source.
            val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            // The temperature comes in tenths of a degree: 412 gives 41.2 °C; a missing value
            // gives 0 °C.
            val tempC = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
            SessionHub.update {
                it.copy(device = it.device.copy(batteryPct = percent, charging = charging, batteryTempC = tempC))
            }
            onDeviceChanged()
            val phase = SessionHub.state.value.phase
            // Device readings always update the hub, but the warnings and stop only apply while
            // shooting or paused.
            if (phase != Phase.SHOOTING && phase != Phase.PAUSED) return
            // Charger removed during a run: warn once until it is plugged in again.
            if (!charging && !unplugWarned) {
                unplugWarned = true
                onAlert("Charger disconnected", "Running on battery ($percent%). The session stops at $LOW_BATTERY_PCT%.")
            }
            if (charging) unplugWarned = false
            // Stop on low battery while not charging.
            if (!charging && percent >= 0 && percent <= LOW_BATTERY_PCT) {
                onAlert("Battery low", "Session stopped at $percent% to protect the phone. All photos are kept.")
                controller.stop("Battery low ($percent%)")
            }
        }
    }

    private fun onDeviceChanged() {
        val state = SessionHub.state.value
        // Hot means status SEVERE or worse, or 45 °C or more; cool needs MODERATE or better and
        // under 40 °C. In between, nothing changes: at 42 °C a thermal pause holds.
        val hot = state.device.thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE ||
            state.device.batteryTempC >= HOT_BATTERY_C
        val cool = state.device.thermalStatus <= PowerManager.THERMAL_STATUS_MODERATE &&
            state.device.batteryTempC < COOL_BATTERY_C
        // The flag is set before pause, so a reading that arrives while pausing does not pause
        // twice.
        if (state.phase == Phase.SHOOTING && hot && !thermalPaused) {
            thermalPaused = true
            controller.pause(PauseReason.THERMAL)
            onAlert(
                "Phone too hot: shooting paused",
                "Thermal status ${thermalLabel(state.device.thermalStatus)}, battery %.1f °C. Resumes when cool.".format(state.device.batteryTempC),
            )
        } else if (state.phase == Phase.PAUSED && thermalPaused &&
            state.pauseReason == PauseReason.THERMAL && cool
        ) {
            thermalPaused = false
            controller.resume()
            onAlert("Cooled down: shooting resumed", "Battery %.1f °C.".format(state.device.batteryTempC))
        }
    }

    // ---- notifications ---------------------------------------------------------

    private fun createChannels() {
        // The progress channel is low importance with no badge; alerts use high importance so they
        // can interrupt.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_SESSION, "Shooting session", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Progress of the running photo session"
                setShowBadge(false)
            },
        )
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERTS, "Session alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Overheating, storage, charger and camera problems"
            },
        )
    }

    /**
     * SINGLE_TOP brings an activity already at the top forward instead of stacking a new one;
     * FLAG_IMMUTABLE is required from Android 12.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Each button gets its own action and request code; the action reaches onStartCommand when the
     * user taps it.
     */
    private fun actionIntent(action: String, code: Int): PendingIntent = PendingIntent.getService(
        this, code,
        Intent(this, ShootingService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Built from the current hub snapshot. Without a record the title shows 0 photos and the text
     * omits the failed count, e.g. "plan · ISO 1600" versus "plan · ISO 1600 · failed 2".
     */
    private fun buildNotification(): Notification {
        val state = SessionHub.state.value
        val record = state.record
        val title = when (state.phase) {
            Phase.SHOOTING -> "Shooting · ${record?.photosOk ?: 0} photos"
            Phase.PAUSED -> "${state.pauseReason?.label ?: "Paused"} · ${record?.photosOk ?: 0} photos"
            else -> "Prinonex Meteor Hunter"
        }
        val text = "${state.planDescription} · ISO ${state.settings.iso}${record?.let { " · failed ${it.photosFailed}" } ?: ""}"
        return NotificationCompat.Builder(this, CHANNEL_SESSION)
            .setSmallIcon(R.drawable.ic_stat_meteor)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text\n${state.cameraStatus}"))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openAppIntent())
            .apply {
                // Only PAUSED offers Resume; every other phase shows Pause, and Stop is always
                // present.
                if (state.phase == Phase.PAUSED) {
                    addAction(0, "Resume", actionIntent(ACTION_RESUME, 2))
                } else {
                    addAction(0, "Pause", actionIntent(ACTION_PAUSE, 1))
                }
                addAction(0, "Stop", actionIntent(ACTION_STOP, 3))
            }
            .build()
    }

    /**
     * Alerts cancel themselves when tapped and are not ongoing, unlike the progress notification.
     */
    private fun alertBuilder(title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_meteor)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openAppIntent())

    override fun onDestroy() {
        // The receiver and listener are removed before controller.release, so no device callback
        // reaches a released controller.
        unregisterReceiver(batteryReceiver)
        power.removeThermalStatusListener(thermalListener)
        releaseWakeLock()
        controller.release()
        super.onDestroy()
    }
}
