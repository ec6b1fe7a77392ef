package com.prinonex.hunter.lab

import androidx.core.os.bundleOf
import com.prinonex.hunter.camera.CameraCapabilities
import com.prinonex.hunter.stubs.Phone
import com.prinonex.hunter.stubs.Scene
import com.prinonex.hunter.stubs.Sensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The Hardware Lab as its launch extras start it, on the stand-in camera (100 µs–1 s advertised)
 * in front of a dim grey wall; its lines are read from the log (tag "GMH-Lab").
 */
@RunWith(RobolectricTestRunner::class)
class LabActivityTest {
    @get:Rule
    val phone = Phone(initialScene = Scene.grey { _, _ -> 100 })

    private fun lines() = ShadowLog.getLogsForTag("GMH-Lab").map { it.msg }

    private fun runLab(vararg extras: Pair<String, Any>): List<String> {
        phone.launch(LabActivity::class.java, bundleOf("autorun" to true, *extras))
        phone.runUntil("the lab run") { "Camera closed" in lines() }
        return lines()
    }

    /**
     * The sensor collects light for 256 ms at most but reports every request as honoured: only
     * the drop in luma per second exposes the longer steps, so the ceiling is the true limit.
     */
    @Test
    fun sweepSavesTheVerifiedCeilingThatCapabilitiesThenUse() {
        Sensor.deliveredMaxExposureNs = 256_000_000L
        val lines = runLab("sweep" to true, "iso" to 400)
        assertTrue(lines.toString(), "req 512.000 ms  got 512.000 ms" in lines.joinToString("\n"))
        assertTrue(lines.toString(), "Verified ceiling: 256.000 ms (saved; the app now uses it as its longest sub-exposure)" in lines)
        assertEquals("Done", lines[lines.size - 2])

        val caps = CameraCapabilities.load(phone.context)
        assertEquals(256_000_000L, caps.maxSubExposureNs)
        assertEquals("measured on this phone (Hardware Lab)", caps.maxSubExposureSource)
    }

    @Test
    fun variantsRunReportsEachNamedVariantAndSkipsUnknownOnes() {
        val tagged = runLab("iso" to 100, "variants" to "plain,bogus,qcom-priority").filter { it.startsWith("[") }
        assertEquals(5, tagged.size)
        assertEquals("[plain] no vendor keys", tagged[0])
        assertTrue(tagged[1], tagged[1].startsWith("[plain] got 1000.000 ms"))
        assertEquals("[bogus] unknown variant, skipped", tagged[2])
        assertEquals("[qcom-priority] QCOM_SELECT_PRIORITY=accepted QCOM_USE_ISO_EXP_PRIORITY=accepted QCOM_USE_ISO_VALUE=accepted", tagged[3])
        assertTrue(tagged[4], tagged[4].startsWith("[qcom-priority] got 1000.000 ms"))
    }
}
