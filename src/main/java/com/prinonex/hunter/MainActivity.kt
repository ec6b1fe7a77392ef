/*
 * The launcher activity. It shows the main screen in HunterTheme, asks for the camera and
 * notification permissions, and binds ShootingService while it is visible so that the controller
 * streams a live preview only then. Start, pause, resume and stop go to the service as intent
 * actions, the same way the notification's buttons send them, while settings and the focus check
 * go straight to the bound controller. The display options are kept in SharedPreferences and read
 * back into LocalPrefs at launch.
 */
package com.prinonex.hunter

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.prinonex.hunter.lab.LabActivity
import com.prinonex.hunter.service.ShootingService
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.SessionRepository
import com.prinonex.hunter.session.SessionStatus
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.storage.TimelapseExporter
import com.prinonex.hunter.ui.Actions
import com.prinonex.hunter.ui.EmeraldPalette
import com.prinonex.hunter.ui.HunterTheme
import com.prinonex.hunter.ui.LocalPrefs
import com.prinonex.hunter.ui.MainScreen
import com.prinonex.hunter.ui.RedPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hosts the main screen and carries out its [Actions].
 */
class MainActivity : ComponentActivity(), Actions {

    private companion object {
        const val PREFS_NAME = "display"
        const val KEY_NIGHT_MODE = "nightMode"
        const val KEY_KEEP_SCREEN_ON = "keepScreenOn"
        const val KEY_DARK_SCREEN = "darkScreen"
    }

    /**
     * Compose state, so the screen recomposes when a display option, the exemption or the
     * permission result changes. onCreate fills it from SharedPreferences before the first frame.
     */
    private val prefs = mutableStateOf(LocalPrefs(false, false, false, false, false))

    /** The bound service; null while hidden or before the bind completes. */
    private val service = mutableStateOf<ShootingService?>(null)

    /** Whether bindService succeeded, so onStop unbinds only what was bound. */
    private var bound = false

    private lateinit var store: SharedPreferences

    /**
     * Registered as a field initializer, as the result API requires. A granted camera turns the
     * preview on if the service is already bound.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        refreshPrefs()
        if (prefs.value.permissionsOk) service.value?.controller?.setPreviewWanted(true)
    }

    /**
     * The service runs in this process, so the binder is the service's LocalBinder; any other
     * binder (a test host's null) leaves the screen unbound. The preview is asked for only with the
     * camera permission, since opening the camera needs it.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as? ShootingService.LocalBinder)?.service
            service.value = s
            if (prefs.value.permissionsOk) s?.controller?.setPreviewWanted(true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service.value = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.value = LocalPrefs(
            nightMode = store.getBoolean(KEY_NIGHT_MODE, false),
            keepScreenOn = store.getBoolean(KEY_KEEP_SCREEN_ON, false),
            darkScreen = store.getBoolean(KEY_DARK_SCREEN, false),
            batteryExempt = batteryExempt(),
            permissionsOk = cameraGranted(),
        )
        if (prefs.value.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Asked only on a fresh launch, so a rotation while the system dialog is up does not ask
        // twice. POST_NOTIFICATIONS exists from Android 13.
        val wanted = buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (savedInstanceState == null && wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())

        // A record left unfinished with no session running was interrupted: offer to resume it.
        val phase = SessionHub.state.value.phase
        val last = SessionRepository(this).current()
        if (last != null && last.status != SessionStatus.FINISHED && phase != Phase.SHOOTING && phase != Phase.PAUSED) {
            SessionHub.update { it.copy(recovery = last) }
        }

        setContent {
            val state by SessionHub.state.collectAsState()
            val preview by SessionHub.preview.collectAsState()
            val p = prefs.value
            HunterTheme(if (p.nightMode) RedPalette else EmeraldPalette) {
                MainScreen(state, preview, p, service.value?.controller?.caps, this@MainActivity)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Both may have changed while hidden, in the system settings.
        refreshPrefs()
        bound = bindService(Intent(this, ShootingService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // During a session the controller only records the wish; the camera keeps shooting.
        service.value?.controller?.setPreviewWanted(false)
        if (bound) unbindService(connection)
        bound = false
        service.value = null
        super.onStop()
    }

    private fun cameraGranted() =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun batteryExempt() =
        getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)

    private fun refreshPrefs() {
        prefs.value = prefs.value.copy(batteryExempt = batteryExempt(), permissionsOk = cameraGranted())
    }

    private fun save(key: String, on: Boolean) {
        store.edit().putBoolean(key, on).apply()
    }

    private fun sendAction(action: String) {
        startService(Intent(this, ShootingService::class.java).setAction(action))
    }

    // ---- Actions ----------------------------------------------------------------

    /** Starts a session with the settings the screen shows. */
    override fun start() = startSession(SessionHub.state.value.settings, null)

    /** [resume], when given, is the record the service continues. */
    private fun startSession(settings: ShootSettings, resume: SessionRecord?) {
        startForegroundService(
            Intent(this, ShootingService::class.java)
                .setAction(ShootingService.ACTION_START)
                .putExtra(ShootingService.EXTRA_SETTINGS, settings.toJson().toString())
                .apply { resume?.let { putExtra(ShootingService.EXTRA_RESUME, it.toJson().toString()) } },
        )
    }

    override fun stop() = sendAction(ShootingService.ACTION_STOP)

    override fun pause() = sendAction(ShootingService.ACTION_PAUSE)

    override fun resume() = sendAction(ShootingService.ACTION_RESUME)

    /** The controller publishes the applied settings back to SessionHub, which the screen shows. */
    override fun updateSettings(s: ShootSettings) {
        service.value?.controller?.applySettings(s)
    }

    override fun resumeRecovered(record: SessionRecord) {
        SessionHub.update { it.copy(recovery = null) }
        startSession(record.settings, record)
    }

    override fun finishRecovered(record: SessionRecord) {
        SessionRepository(this).save(
            record.copy(status = SessionStatus.FINISHED, endedAtMs = System.currentTimeMillis(),
                endReason = "Finished after an interruption"),
        )
        SessionHub.update { it.copy(recovery = null) }
    }

    /** Runs off the main thread; exportStatus tells the progress, then the file or the error. */
    override fun exportTimelapse(record: SessionRecord) {
        val exporter = TimelapseExporter(applicationContext)
        lifecycleScope.launch(Dispatchers.IO) {
            val status = runCatching {
                exporter.export(record) { done, total -> SessionHub.update { it.copy(exportStatus = "Exporting $done/$total") } }
            }.fold({ "Saved ${it.displayName}" }, { "Export failed: ${it.message}" })
            SessionHub.update { it.copy(exportStatus = status) }
        }
    }

    override fun dismissSummary() {
        SessionHub.update { it.copy(summary = null) }
    }

    override fun openLab() {
        startActivity(Intent(this, LabActivity::class.java))
    }

    override fun setFocusCheck(on: Boolean) {
        service.value?.controller?.setFocusCheck(on)
    }

    override fun setNightMode(on: Boolean) {
        save(KEY_NIGHT_MODE, on)
        prefs.value = prefs.value.copy(nightMode = on)
    }

    override fun setKeepScreenOn(on: Boolean) {
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        save(KEY_KEEP_SCREEN_ON, on)
        prefs.value = prefs.value.copy(keepScreenOn = on)
    }

    override fun setDarkScreen(on: Boolean) {
        save(KEY_DARK_SCREEN, on)
        prefs.value = prefs.value.copy(darkScreen = on)
    }

    /** The system asks the user; onStart reads the answer back when the activity returns. */
    override fun requestBatteryExemption() {
        startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
        )
    }
}
