/*
 * Stands in for the launcher: the start command (README, "Start under Robolectric"). It starts the
 * app on the stand-in phone and does the host's part only. By default it launches MainActivity on a dark sky with a few stars,
 * lets the preview run for -Dseconds (10) of simulated time, writes target/StartApp-main.png and
 * prints the UiState. With -Dlab=true it launches LabActivity with its launch extras (autorun, and
 * -Dsweep, -Diso, -Dvariants when given) in front of a dim grey wall and prints the lab's lines.
 * Surefire leaves it out of the default run.
 */
package com.prinonex.hunter.stubs

import android.os.Bundle
import android.util.Size
import com.prinonex.hunter.MainActivity
import com.prinonex.hunter.lab.LabActivity
import com.prinonex.hunter.session.SessionHub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen, so that the screenshot holds the whole main screen.
@Config(qualifiers = "w400dp-h2600dp")
class StartApp {
    /** A VGA sensor, so that the preview (every 8th pixel) shows something. */
    @get:Rule
    val phone = Phone(
        CameraSpec(yuvSizes = listOf(Size(640, 480), Size(160, 120)), rawSize = Size(640, 480)),
        Scene.nightSky(640, 480),
    )

    @Test
    fun start() {
        if (System.getProperty("lab").toBoolean()) lab() else main()
    }

    private fun main() {
        val activity = phone.launch(MainActivity::class.java).get()
        phone.advance(1_000L * (System.getProperty("seconds")?.toLongOrNull() ?: 10))
        val png = File("target/StartApp-main.png").absoluteFile
        phone.screenshot(activity, png)
        println("Screenshot: $png")
        println(SessionHub.state.value)
    }

    private fun lab() {
        phone.scene = Scene.grey { _, _ -> 100 }
        val extras = Bundle().apply {
            putBoolean("autorun", true)
            putBoolean("sweep", System.getProperty("sweep").toBoolean())
            System.getProperty("iso")?.let { putInt("iso", it.toInt()) }
            System.getProperty("variants")?.let { putString("variants", it) }
        }
        val activity = phone.launch(LabActivity::class.java, extras).get()
        val lines = { ShadowLog.getLogsForTag("GMH-Lab").map { it.msg } }
        phone.runUntil("the lab run", timeoutMs = 600_000) { "Camera closed" in lines() }
        phone.screenshot(activity, File("target/StartApp-lab.png").absoluteFile)
        lines().forEach(::println)
    }
}
