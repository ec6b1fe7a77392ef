/*
 * Tests WhiteBalance.from and forKelvin on made-up characteristics: illuminant A with an identity
 * colour matrix, and D65 with red doubled and the forward matrix doubled. The expected gains come
 * from black-body chromaticities pushed through the blended colour matrix, with the blend weight
 * taken from inverse temperature. The tests also cover clamping at the ends of the temperature
 * range, the colour transform, calibration scaling, and when from gives null or reuses the first
 * set.
 */
package com.prinonex.hunter.camera

import android.hardware.camera2.CameraCharacteristics.*
import android.util.Rational
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A ColorSpaceTransform with r, g and b on the diagonal and zeros elsewhere.
 */
private fun diag(r: Double, g: Double, b: Double) = matrix(r, 0.0, 0.0, 0.0, g, 0.0, 0.0, 0.0, b)
private const val A = SENSOR_REFERENCE_ILLUMINANT1_STANDARD_A // 2856 K
/** Linear sRGB → XYZ D50: the forward matrix that makes the app's transform the identity. */
private val SRGB_TO_XYZ = doubleArrayOf(
    0.4360747, 0.3850649, 0.1430804, 0.2225045, 0.7168786, 0.0606169, 0.0139322, 0.0971045, 0.7141733,
)

/** A at 2856 K: identity colour matrix; D65 at 6504 K: red doubled, forward matrix doubled. */
internal fun twoIlluminants(vararg extra: Entry) = chars(
    SENSOR_REFERENCE_ILLUMINANT1 to A,
    SENSOR_REFERENCE_ILLUMINANT2 to SENSOR_REFERENCE_ILLUMINANT1_D65.toByte(),
    SENSOR_COLOR_TRANSFORM1 to diag(1.0, 1.0, 1.0),
    SENSOR_COLOR_TRANSFORM2 to diag(2.0, 1.0, 1.0),
    SENSOR_FORWARD_MATRIX1 to matrix(*SRGB_TO_XYZ),
    SENSOR_FORWARD_MATRIX2 to matrix(*DoubleArray(9) { SRGB_TO_XYZ[it] * 2 }),
    *extra,
)

/** Expected gains come from CIE black-body chromaticities (x, y): red = y / (M·x), blue = y / (M·z). */
@RunWith(RobolectricTestRunner::class)
class WhiteBalanceTest {
    // from returns null when the characteristics don't suffice; this set must succeed.
    private val wb = WhiteBalance.from(twoIlluminants())!!

    // Red and blue must match within 0.01, and both greens must be exactly 1, so the gains are
    // relative to green.
    private fun assertGains(red: Double, blue: Double, m: WhiteBalance.Manual) {
        assertEquals("red", red, m.gains.red.toDouble(), 0.01)
        assertEquals(1f, m.gains.greenEven)
        assertEquals(1f, m.gains.greenOdd)
        assertEquals("blue", blue, m.gains.blue.toDouble(), 0.01)
    }

    @Test
    fun gainsMatchTheBlackBodyWhiteThroughTheBlendedColourMatrix() {
        // At either reference temperature only that illuminant's matrix counts; at 6504 K the
        // doubled red row doubles the red denominator.
        assertGains(0.4074 / 0.4476, 0.4074 / 0.1450, wb.forKelvin(2856)) // matrix 1 only
        assertGains(0.3236 / (2 * 0.3134), 0.3236 / 0.3630, wb.forKelvin(6504)) // matrix 2 only
        // 4000 K: weight (1/4000 − 1/6504) / (1/2856 − 1/6504) = 0.490 on matrix 1.
        assertGains(0.3768 / ((0.490 + 2 * 0.510) * 0.3805), 0.3768 / 0.2427, wb.forKelvin(4000))
    }

    @Test
    fun warmLightGetsMoreBlueAndLessRedThanColdLightWithinClamps() {
        // Both colour matrices are identity here, so only the black-body white changes with
        // temperature.
        val flat = WhiteBalance.from(twoIlluminants(SENSOR_COLOR_TRANSFORM2 to diag(1.0, 1.0, 1.0)))!!
        val (warm, cold) = flat.forKelvin(2500).gains to flat.forKelvin(6500).gains
        assertTrue(warm.blue > 2 * cold.blue)
        assertTrue(warm.red < cold.red)

        // Equal results at 1000 and 2000 K but different results at 2000 and 2100 K place the
        // lower clamp between 2000 and 2100 K; the other pair places the upper clamp between 11000
        // and 12000 K.
        assertEquals(wb.forKelvin(2000), wb.forKelvin(1000))
        assertEquals(wb.forKelvin(12000), wb.forKelvin(20000))
        assertNotEquals(wb.forKelvin(2000), wb.forKelvin(2100))
        assertNotEquals(wb.forKelvin(12000), wb.forKelvin(11000))
    }

    @Test
    fun transformIsTheBlendedForwardMatrixInLinearSrgbOver10000() {
        // The diagonal is the blended forward-matrix scale over 10,000: 1 at A, 2 at D65, and at
        // 4000 K a weight of 0.49009 gives 0.49009 + 2 × 0.50991 = 1.50991, which is 15099.
        for ((k, num) in listOf(2856 to 10_000, 4000 to 15_099, 6504 to 20_000)) {
            val t = wb.forKelvin(k).transform
            // getElement takes column then row; every off-diagonal element must be exactly zero.
            for (r in 0..2) for (c in 0..2) assertEquals(Rational(if (r == c) num else 0, 10_000), t.getElement(c, r))
        }
    }

    @Test
    fun calibrationTransformsScaleTheirOwnColourMatrix() {
        val cal = WhiteBalance.from(
            twoIlluminants(SENSOR_CALIBRATION_TRANSFORM1 to diag(1.0, 1.0, 0.5), SENSOR_CALIBRATION_TRANSFORM2 to diag(0.5, 1.0, 1.0)),
        )!!
        val (a, d) = wb.forKelvin(2856).gains to wb.forKelvin(6504).gains
        assertGains(a.red.toDouble(), 2.0 * a.blue, cal.forKelvin(2856))
        assertGains(2.0 * d.red, d.blue.toDouble(), cal.forKelvin(6504))
    }

    @Test
    fun fromNeedsAKnownFirstSetAndReusesItForAMissingSecond() {
        val first = arrayOf<Entry>(
            SENSOR_REFERENCE_ILLUMINANT1 to A,
            SENSOR_COLOR_TRANSFORM1 to diag(1.2, 1.0, 0.8),
            SENSOR_FORWARD_MATRIX1 to matrix(*SRGB_TO_XYZ),
        )
        // Dropping any one of the three first-set entries must make from return null.
        for (i in first.indices) assertNull(WhiteBalance.from(chars(*first.filterIndexed { j, _ -> j != i }.toTypedArray())))
        assertNull(WhiteBalance.from(chars(*first, SENSOR_REFERENCE_ILLUMINANT1 to 5))) // no such illuminant

        // Unknown second illuminant and no second matrices: as if the second set repeated the first.
        val fallback = WhiteBalance.from(chars(*first, SENSOR_REFERENCE_ILLUMINANT2 to 5.toByte()))!!
        // Repeating A as the second illuminant puts both sets at one temperature, so the
        // inverse-temperature weight's denominator is zero. The isFinite check requires the
        // results to stay finite anyway, and the fallback must equal this explicit repeat at each
        // temperature.
        val repeated = WhiteBalance.from(
            chars(
                *first, SENSOR_REFERENCE_ILLUMINANT2 to A.toByte(),
                SENSOR_COLOR_TRANSFORM2 to diag(1.2, 1.0, 0.8), SENSOR_FORWARD_MATRIX2 to matrix(*SRGB_TO_XYZ),
            ),
        )!!
        for (k in listOf(2000, 2856, 6500)) {
            assertTrue(fallback.forKelvin(k).gains.blue.isFinite())
            assertEquals(repeated.forKelvin(k), fallback.forKelvin(k))
        }
    }
}
