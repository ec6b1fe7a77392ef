/*
 * The main screen, drawn only from what it is given: the hub's UiState, the preview bitmap, the
 * display preferences, the camera's capabilities and the Actions to call. Settings are never held
 * here; every edit goes out through Actions.updateSettings and comes back in state.settings once
 * the controller has applied it. The only local state is the focus check switch and whether the
 * stop confirmation is open. The settings controls are disabled while a session runs, because the
 * controller ignores new settings then.
 */
package com.prinonex.hunter.ui

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.prinonex.hunter.camera.CameraCapabilities
import com.prinonex.hunter.service.ShootingService
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.Presets
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.StackMode
import com.prinonex.hunter.session.UiState
import com.prinonex.hunter.session.WbMode
import com.prinonex.hunter.session.formatSec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The whole screen in one scrolling column, with its dialogs on top. While dark screen is on, only
 * a black screen with a button to turn it off is shown.
 */
@Composable
fun MainScreen(
    state: UiState,
    preview: Bitmap?,
    prefs: LocalPrefs,
    caps: CameraCapabilities?,
    actions: Actions,
) {
    val p = LocalPalette.current
    if (prefs.darkScreen) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            SmallButton("Dark screen off", { actions.setDarkScreen(false) })
        }
        return
    }
    val running = state.phase == Phase.SHOOTING || state.phase == Phase.PAUSED
    var confirmStop by remember { mutableStateOf(false) }
    var focusCheck by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.background)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Prinonex Meteor Hunter", color = p.accent, style = MaterialTheme.typography.titleLarge)
        if (!prefs.permissionsOk) Note("Camera permission not granted: no preview and no shooting.", p.danger)

        Panel {
            if (preview != null) {
                Image(preview.asImageBitmap(), "Live preview", Modifier.fillMaxWidth())
            } else {
                Note("No live preview")
            }
            Toggle("Focus check", focusCheck) { focusCheck = it; actions.setFocusCheck(it) }
        }

        StatusPanel(state)

        // Start only outside a session; inside one, Pause or Resume beside Stop.
        if (!running) {
            BigButton("START", actions::start, Modifier.fillMaxWidth(), enabled = prefs.permissionsOk)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.phase == Phase.SHOOTING) {
                    BigButton("PAUSE", PauseAction(actions), Modifier.weight(1f), filled = false)
                } else {
                    BigButton("RESUME", ResumeAction(actions), Modifier.weight(1f))
                }
                BigButton("STOP", { confirmStop = true }, Modifier.weight(1f), danger = true)
            }
        }

        LastPhotoPanel(state)
        SettingsPanel(state.settings, caps, enabled = !running, actions)
        CameraPanel(caps)

        Panel {
            SectionLabel("Display and power")
            Toggle("Night mode", prefs.nightMode, onChange = actions::setNightMode)
            Toggle("Keep screen on", prefs.keepScreenOn, onChange = KeepScreenOnAction(actions))
            Toggle("Dark screen", prefs.darkScreen, onChange = actions::setDarkScreen)
            if (prefs.batteryExempt) {
                Note("Battery optimisation: exempt")
            } else {
                Note("Battery optimisation: not exempt, Android may stop a long session", p.warn)
                SmallButton("Request exemption", RequestBatteryExemptionAction(actions))
            }
            SmallButton("Open Hardware Lab", OpenLabAction(actions))
        }
    }

    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton({ confirmStop = false; actions.stop() }) { Text("Stop", color = p.danger) }
            },
            dismissButton = { TextButton({ confirmStop = false }, content = ComposableSingletons.lambdaKeepShooting) },
            title = ComposableSingletons.lambdaStopShootingTitle,
            text = ComposableSingletons.lambdaStopShootingBody,
        )
    }

    state.summary?.let { summary ->
        val r = summary.record
        AlertDialog(
            onDismissRequest = DismissSummaryAction(actions),
            confirmButton = { TextButton(DismissSummaryAction(actions), content = ComposableSingletons.lambdaClose) },
            dismissButton = {
                TextButton({ actions.exportTimelapse(r) }, content = ComposableSingletons.lambdaExport)
            },
            title = ComposableSingletons.lambdaSessionSummary,
            text = {
                Text(
                    "${r.photosOk} photos saved, ${r.photosFailed} failed, ${megabytes(r.bytesWritten)}\n" +
                        summary.planDescription + (state.exportStatus?.let { "\n$it" } ?: ""),
                )
            },
        )
    }

    // No dismissal outside the buttons: the record must be resumed or finished.
    state.recovery?.let { r ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton({ actions.resumeRecovered(r) }, content = ComposableSingletons.lambdaResume) },
            dismissButton = { TextButton({ actions.finishRecovered(r) }, content = ComposableSingletons.lambdaFinish) },
            title = ComposableSingletons.lambdaSessionInterrupted,
            text = {
                Text(
                    "Started ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(r.startedAtMs))}\n" +
                        "${r.photosOk} photos saved, ${r.photosFailed} failed",
                )
            },
        )
    }
}

/** Phase, camera, plan, progress, counts, device readings and the hub's messages. */
@Composable
private fun StatusPanel(state: UiState) {
    val p = LocalPalette.current
    val record = state.record
    val d = state.device
    Panel {
        SectionLabel("Status")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusChip("Phase", state.phase.name)
            if (state.stackFrames > 0 && state.phase == Phase.SHOOTING) {
                StatusChip("Stack", "${state.stackProgress}/${state.stackFrames}")
            }
            if (state.nextPhotoAtElapsed > 0 && state.phase == Phase.SHOOTING) NextPhotoChip(state.nextPhotoAtElapsed)
        }
        state.pauseReason?.let { Note(it.label, p.warn) }
        Note(state.cameraStatus)
        if (state.planDescription.isNotEmpty()) Note(state.planDescription)
        Row {
            BigStat("Saved", "${record?.photosOk ?: 0}", Modifier.weight(1f))
            BigStat("Failed", "${record?.photosFailed ?: 0}", Modifier.weight(1f))
            BigStat("Written", megabytes(record?.bytesWritten ?: 0), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusChip("Battery", if (d.batteryPct < 0) "?" else "${d.batteryPct}%${if (d.charging) "+" else ""}")
            StatusChip("Temp", "%.1f °C".format(d.batteryTempC))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusChip("Thermal", ShootingService.thermalLabel(d.thermalStatus))
            StatusChip("Free", "%.1f GB".format(d.freeBytes / 1e9))
        }
        if (state.sensorReport.isNotEmpty()) Note(state.sensorReport)
        if (state.lastResultLine.isNotEmpty()) Note(state.lastResultLine)
        state.warnings.forEach { Note(it, p.warn) }
        state.errors.forEach { Note(it, p.danger) }
    }
}

/**
 * Counts down to the next photo. The loop ends once the time is reached, so nothing ticks while
 * no photo is due.
 */
@Composable
private fun NextPhotoChip(nextAt: Long) {
    val now by produceState(SystemClock.elapsedRealtime(), nextAt) {
        while (value < nextAt) {
            delay(250)
            value = SystemClock.elapsedRealtime()
        }
    }
    StatusChip("Next photo", "${((nextAt - now).coerceAtLeast(0) + 999) / 1000} s")
}

/**
 * The newest stacked thumbnail, else the saved photo decoded off the main thread; nothing before
 * the first photo.
 */
@Composable
private fun LastPhotoPanel(state: UiState) {
    val context = LocalContext.current
    val uri = state.lastPhotoUri
    val decoded by produceState<Bitmap?>(null, uri, state.lastThumb) {
        value = if (state.lastThumb == null && uri != null) {
            withContext(Dispatchers.IO) { decodeBitmap(context, uri) }
        } else null
    }
    val photo = state.lastThumb ?: decoded ?: return
    Panel {
        SectionLabel("Last photo")
        Image(photo.asImageBitmap(), state.lastPhotoName ?: "Last photo", Modifier.fillMaxWidth())
        state.lastPhotoName?.let { Note(it) }
    }
}

/**
 * Every edit sends a copy of the shown settings; a change by hand is no longer any preset, so it
 * is named "Custom".
 */
@Composable
private fun SettingsPanel(s: ShootSettings, caps: CameraCapabilities?, enabled: Boolean, actions: Actions) {
    fun edit(new: ShootSettings) = actions.updateSettings(new.copy(presetName = "Custom"))
    val maxFocus = caps?.minFocusDiopters ?: 0f
    Panel {
        SectionLabel("Presets")
        for (preset in Presets.all) {
            Segmented(listOf(preset.name), s.presetName, { it }, { actions.updateSettings(preset.settings) }, enabled)
            Note(preset.note)
        }
    }
    Panel {
        SectionLabel("Settings")
        Stepper("Exposure", steps(listOf(0.5, 1.0, 2.0, 4.0, 6.0, 8.0, 10.0, 15.0, 20.0, 25.0, 30.0, 32.0), s.exposureSec),
            s.exposureSec, ::formatSec, { edit(s.copy(exposureSec = it)) }, enabled)
        // Only the ISO values the sensor supports; without caps the list is left whole.
        val isos = listOf(50, 100, 200, 400, 800, 1600, 3200, 6400).filter { caps == null || it in caps.isoRange }
        Stepper("ISO", steps(isos, s.iso), s.iso, { "$it" }, { edit(s.copy(iso = it)) }, enabled)
        // From infinity (0) up to the closest focus the lens reports.
        val focus = listOf(0f, 0.05f, 0.1f, 0.15f, 0.2f, 0.3f, 0.5f, 1f, 2f, 5f).filter { it < maxFocus } + maxFocus
        Stepper("Focus", steps(focus, s.focusDiopters), s.focusDiopters,
            { if (it == 0f) "∞" else "%.2f D".format(it) }, { edit(s.copy(focusDiopters = it)) }, enabled)
        SectionLabel("White balance")
        Segmented(WbMode.entries, s.wbMode, { it.name }, { edit(s.copy(wbMode = it)) }, enabled)
        if (s.wbMode == WbMode.KELVIN) {
            Stepper("Kelvin", steps((2500..7000 step 250).toList(), s.kelvin), s.kelvin, { "$it K" },
                { edit(s.copy(kelvin = it)) }, enabled)
        }
        SectionLabel("Stack mode")
        Segmented(StackMode.entries, s.stackMode, { it.label }, { edit(s.copy(stackMode = it)) }, enabled)
        Note(s.stackMode.description)
        Stepper("Output EV", steps((-8..8).map { it * 0.5f }, s.outputEv), s.outputEv, { "%+.1f EV".format(it) },
            { edit(s.copy(outputEv = it)) }, enabled)
        Stepper("Interval", steps(listOf(5.0, 10.0, 12.0, 15.0, 20.0, 30.0, 45.0, 60.0, 120.0, 300.0), s.intervalSec),
            s.intervalSec, ::formatSec, { edit(s.copy(intervalSec = it)) }, enabled)
        Stepper("Duration", steps(listOf(0, 30, 60, 120, 180, 240, 360, 480, 600, 720), s.durationMin), s.durationMin,
            { if (it == 0) "no limit" else "%d h %02d min".format(it / 60, it % 60) },
            { edit(s.copy(durationMin = it)) }, enabled)
        Stepper("Max photos", steps(listOf(0, 10, 50, 100, 200, 500, 1000, 2000), s.maxPhotos), s.maxPhotos,
            { if (it == 0) "no limit" else "$it" }, { edit(s.copy(maxPhotos = it)) }, enabled)
        Toggle("Save DNG", s.saveDng, enabled) { edit(s.copy(saveDng = it)) }
    }
}

/** The camera as CameraCapabilities describes it; nothing until the service is bound. */
@Composable
private fun CameraPanel(caps: CameraCapabilities?) {
    caps ?: return
    Panel {
        SectionLabel("Camera ${caps.cameraId}")
        Note("Hardware level ${caps.hardwareLevelLabel}, focus ${caps.focusCalibrationLabel}, " +
            "ISO ${caps.isoRange.lower}–${caps.isoRange.upper}")
        Note("Max sub-exposure ${formatSec(caps.maxSubExposureNs / 1e9)}, ${caps.maxSubExposureSource}")
    }
}

/**
 * A label with a switch; the whole row toggles, so tests and touch find it by its label.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (enabled) p.text else p.textDim, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Adds the current value to a step list, so a value set elsewhere (a preset, a recovered record)
 * is shown and can still be stepped from.
 */
private fun <T : Comparable<T>> steps(values: List<T>, current: T): List<T> = (values + current).distinct().sorted()

/** Bytes as megabytes with one decimal, e.g. 12345678 gives "12.3 MB". */
private fun megabytes(bytes: Long) = "%.1f MB".format(bytes / 1e6)
