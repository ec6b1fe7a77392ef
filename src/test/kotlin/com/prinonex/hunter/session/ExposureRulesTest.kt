/*
 * Checks the session package's exposure rules against one fixed set of test capabilities: how
 * ExposurePlan.of splits a requested total into equal sub-exposures, how plans and durations are
 * rendered as text, and which messages ShootSettings.validate returns. Every test builds its
 * inputs inline and compares exact values, so any change to rounding, wording or message order
 * fails here.
 */
package com.prinonex.hunter.session

import android.util.Range
import com.prinonex.hunter.camera.testCaps
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExposureRulesTest {
    private val caps = testCaps() // 100 µs .. 10 s sub-exposures, ISO 100–3200, focus 0–10 dpt

    @Test
    fun planSplitsIntoFewestEqualFramesWithinTheMaximum() {
        // 32 s over a 10 s sub-exposure limit needs 4 frames, and 32 / 4 gives 8 s each.
        assertEquals(ExposurePlan(4, 8_000_000_000), ExposurePlan.of(32.0, caps))
        assertEquals(ExposurePlan(2, 10_000_000_000), ExposurePlan.of(20.0, caps)) // exact multiple: no extra frame
        // Integer division: the total may fall short by up to frames - 1 ns.
        val third = ExposurePlan.of(1.0, testCaps(maxSubExposureNs = 400_000_000))
        // 1 s over a 0.4 s limit needs 3 frames, and 1_000_000_000 / 3 truncates to 333_333_333
        // ns, so 3 × 333_333_333 is one nanosecond short of the request.
        assertEquals(ExposurePlan(3, 333_333_333), third)
        assertEquals(999_999_999L, third.totalNs)
    }

    @Test
    fun planRaisesShortRequestsToTheSensorMinimumAndNeverHasZeroFrames() {
        // 0.00001 s is 10 µs, below the 100 µs sensor minimum, so the single frame is raised to
        // 100_000 ns.
        assertEquals(ExposurePlan(1, 100_000), ExposurePlan.of(0.00001, caps))
        // Even a zero request on a zero-width exposure range yields one frame, never zero.
        assertEquals(ExposurePlan(1, 0), ExposurePlan.of(0.0, testCaps(exposureNs = Range(0L, 0L))))
    }

    @Test
    fun describeTellsSingleFromStacked() {
        // A single frame is described without stacking; several frames name the stack mode (MAX
        // reads as "lighten") and the total.
        assertEquals("Single 2.5 s exposure", ExposurePlan(1, 2_500_000_000).describe(StackMode.MAX))
        assertEquals("4 × 8 s stacked (lighten) = 32 s", ExposurePlan(4, 8_000_000_000).describe(StackMode.MAX))
    }

    @Test
    fun formatSecPicksUnitsByMagnitude() {
        assertEquals("12 s", formatSec(12.4))
        assertEquals("1 s", formatSec(1.004)) // fraction under 0.01 dropped
        assertEquals("0.25 s", formatSec(0.25))
        assertEquals("1 s", formatSec(0.9996)) // "1.000" trimmed down to "1"
        // Short exposures are written as a reciprocal: 0.004 s is 1/250 s.
        assertEquals("1/250 s", formatSec(0.004))
    }

    @Test
    fun validateAcceptsBoundaryValues() {
        // Upper edges: 32 s passes although it exceeds the 10 s sub-exposure limit, so the 32 s
        // limit applies to the total. ISO 3200 and focus 10 dpt are the sensor's maxima.
        val s = ShootSettings(exposureSec = 32.0, iso = 3200, focusDiopters = 10f, intervalSec = 0.5)
        assertEquals(emptyList<String>(), s.validate(caps))
        // Lower edges: 0.0001 s equals the 100 µs sensor minimum, with ISO 100 and focus 0.
        assertEquals(emptyList<String>(), s.copy(exposureSec = 0.0001, iso = 100, focusDiopters = 0f).validate(caps))
    }

    @Test
    fun validateReportsEveryBrokenRuleInOrder() {
        // Messages come in the order ISO, exposure, focus, interval, whatever the order of the
        // named arguments.
        assertEquals(
            listOf(
                "ISO 6400 is outside this sensor's range 100–3200.",
                "Exposure is limited to 32 s.",
                "Focus must be between 0 (infinity) and 10.0 diopters.",
                "Interval must be positive.",
            ),
            ShootSettings(iso = 6400, exposureSec = 32.5, focusDiopters = -0.5f, intervalSec = 0.0).validate(caps),
        )
        // 50 µs is under the 100 µs minimum, and 10.5 dpt is past the 10 dpt focus limit.
        assertEquals(
            listOf("Exposure is shorter than the sensor minimum.", "Focus must be between 0 (infinity) and 10.0 diopters."),
            ShootSettings(exposureSec = 0.00005, focusDiopters = 10.5f).validate(caps),
        )
    }
}
