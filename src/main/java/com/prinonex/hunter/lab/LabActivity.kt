/*
 * Shows a screen for starting one of two camera measurement runs and streams their text output
 * into a scrolling log. Taps and launch extras both go through start, which records the mode and
 * then either runs at once or asks for the camera permission. The permission callback resumes the
 * same run. runProbe uses the running flag to stop runs from overlapping, and the same flag
 * disables both buttons. It gives ExposureProbe a callback that logs each line and appends it to
 * the list on the UI thread.
 */
package com.prinonex.hunter.lab

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LabActivity : ComponentActivity() {

    /**
     * runProbe reads this flag, so the mode chosen in start still applies after the permission
     * dialog.
     */
    private var sweepMode = false
    private val lines: SnapshotStateList<String> = mutableStateListOf<String>()
    private val running: MutableState<Boolean> = mutableStateOf(false)

    /**
     * This is registered as a field initializer, so it exists before the activity starts, as the
     * result API requires. A denial only adds a log line and leaves running false.
     */
    private val permission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) runProbe() else lines.add("Camera permission denied")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while this activity is visible, including during long runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .padding(16.dp),
            ) {
                Text(
                    "Measures what this camera really delivers. Keep the phone still, " +
                        "pointed at a steady, dimly lit scene. The linearity sweep sets " +
                        "the longest sub-exposure the app uses.",
                    color = Color(0xFF7F8FAD),
                    fontSize = 12.sp,
                )
                // Both buttons read running, so they grey out while a probe is active and enable
                // again when it finishes.
                Button(onClick = { start(sweep = true) }, enabled = !running.value) {
                    Text("Run linearity sweep (sets the clamp)")
                }
                Button(onClick = { start(sweep = false) }, enabled = !running.value) {
                    Text("Measure ISO variants")
                }
                LazyColumn {
                    items(lines) { line ->
                        Text(
                            line,
                            color = Color(0xFF2ECC8F),
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }

        // Intent extras can start a run on launch without a tap.
        if (intent.getBooleanExtra("autorun", false)) {
            // If permission is not yet granted, the dialog appears and the launcher callback then
            // starts the run.
            start(sweep = intent.getBooleanExtra("sweep", false))
        }
    }

    private fun start(sweep: Boolean) {
        sweepMode = sweep
        val granted = checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) runProbe() else permission.launch(Manifest.permission.CAMERA)
    }

    private fun runProbe() {
        // This check adds to the disabled buttons, because autorun or a permission result can also
        // reach this method.
        if (running.value) return
        running.value = true
        lifecycleScope.launch {
            val probe = ExposureProbe(this@LabActivity) { line ->
                Log.i("GMH-Lab", line)
                // The probe may emit lines from another thread, so each append is posted to the
                // main thread.
                runOnUiThread { lines.add(line) }
            }
            if (sweepMode) {
                // Defaults differ by mode: 400 for the sweep and 100 for the variants run, unless
                // an "iso" extra is set.
                val iso = intent.getIntExtra("iso", 400)
                probe.sweep(iso = iso)
            } else {
                val iso = intent.getIntExtra("iso", 100)
                // The comma-separated "variants" extra is split as it stands, with no trimming.
                // Without the extra, null is passed.
                val variants = intent.getStringExtra("variants")?.split(",")
                probe.run(iso = iso, variants = variants)
            }
            // Cleared once the probe call returns, which enables the buttons again.
            running.value = false
        }
    }
}
