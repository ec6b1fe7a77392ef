/*
 * Builds manual white-balance settings for any colour temperature from one camera's calibration
 * data. from reads the sensor's reference illuminants, colour matrices, forward matrices and
 * optional calibration transforms once, folding calibration into the colour matrices and reusing
 * the first set wherever the second is absent. forKelvin weights the two sets by inverse
 * temperature, finds the black-body white in camera space to derive channel gains, and builds a
 * rational transform to linear sRGB. All matrices are row-major 3x3 DoubleArrays.
 */
package com.prinonex.hunter.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector

/**
 * DNG-style colour conversion for manual white balance, built once per camera.
 *
 * The sensor's colour response depends on the illuminant. The camera characteristics describe that response as two "colour matrices", one at each of two reference illuminants, which are interpolated by inverse colour temperature to move between them. Any Kelvin is reached by blending those two matrices and taking the target white from the Planckian locus.
 *
 * `ColorSpaceTransform` takes numerator/denominator int pairs, so [forKelvin] quantizes each element with a fixed 10000 denominator.
 */
class WhiteBalance private constructor(
	private val illum1K: Double,
	private val illum2K: Double,
	private val colorMatrix1: DoubleArray,
	private val colorMatrix2: DoubleArray,
	private val forwardMatrix1: DoubleArray,
	private val forwardMatrix2: DoubleArray,
) {

	/**
	 * Gains are in red, even-green, odd-green, blue order; the transform goes with those gains.
	 */
	data class Manual(val gains: RggbChannelVector, val transform: ColorSpaceTransform)

	/** A (gains, transform) pair tuned to [kelvin]. */
	fun forKelvin(kelvin: Int): Manual {
		/**
		 * Requests outside 2000–12000 K are clamped, so every Int yields a result.
		 */
		val temperature = kelvin.toDouble().coerceIn(2000.0, 12000.0)
		/**
		 * Example with references 2856 K and 6504 K at 4000 K: (0.000250 − 0.000154) / (0.000350 −
		 * 0.000154) ≈ 0.49. Beyond either reference temperature the clamp keeps the nearer set
		 * unchanged.
		 */
		val x2 = 1.0 / illum2K
		// Weight of the first illuminant's matrices: 1 at illum1K, 0 at illum2K.
		val w = ((1.0 / temperature - x2) / (1.0 / illum1K - x2)).coerceIn(0.0, 1.0)

		/**
		 * Colour and forward matrices share the same weight.
		 */
		val m = blend(colorMatrix1, colorMatrix2, w)
		val f = blend(forwardMatrix1, forwardMatrix2, w)

		/**
		 * The xy chromaticity is turned into XYZ with Y fixed at 1.
		 */
		val (px, py) = planckianXy(temperature)
		val white = doubleArrayOf(px / py, 1.0, (1.0 - px - py) / py) // XYZ of the target white
		val cw = mul(m, white) // that white in camera space
		/**
		 * Red and blue are scaled so the target white matches green in camera space; cw = (0.5,
		 * 1.0, 0.8) gives gains 2.0, 1, 1, 1.25.
		 */
		val g = cw[1]
		val gains = RggbChannelVector(
			(g / cw[0]).toFloat(), 1f, 1f, (g / cw[2]).toFloat(),
		)

		/**
		 * The forward matrix takes white-balanced camera RGB to XYZ D50, so the product with
		 * XYZ_D50_TO_LINEAR_SRGB maps camera RGB to linear sRGB. Each element becomes a numerator
		 * over 10000, so 1.23456 becomes 12346/10000.
		 */
		val transform = ColorSpaceTransform(
			IntArray(18) { i -> if (i % 2 == 0) Math.round(mul3(XYZ_D50_TO_LINEAR_SRGB, f)[i / 2] * 10_000.0).toInt() else 10_000 },
		)
		return Manual(gains, transform)
	}

	companion object {
		/**
		 * Null if the sensor omits what it needs, or its first reference illuminant is unknown.
		 */
		fun from(c: CameraCharacteristics): WhiteBalance? {
			// Only the first illuminant, colour matrix and forward matrix are required; a missing
			// second value falls back to the first.
			val il1 = c.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1) ?: return null
			val il2 = c.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2)?.toInt() ?: il1
			val cm1 = c.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1)?.toArray() ?: return null
			val cm2 = c.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2)?.toArray() ?: cm1
			val fm1 = c.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1)?.toArray() ?: return null
			val fm2 = c.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2)?.toArray() ?: fm1
			// Calibration transforms are optional and, when present, left-multiply their colour
			// matrix.
			val ca1 = c.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1)?.toArray()
			val ca2 = c.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2)?.toArray()

			val k1 = il1.kelvin() ?: return null
			// An unrecognised second illuminant takes the first one's temperature.
			val k2 = il2.kelvin() ?: k1

			fun calibrated(a: DoubleArray?, m: DoubleArray): DoubleArray = if (a != null) mul3(a, m) else m
			// Equal illuminant temperatures would make the interpolation divide by zero; offset the second one rather than reject the sensor.
			val i2 = if (k2 == k1) k1 + 1.0 else k2
			// Forward matrices are stored without calibration.
			return WhiteBalance(k1, i2, calibrated(ca1, cm1), calibrated(ca2, cm2), fm1, fm2)
		}

		/** Approximate CIE 1931 xy chromaticity of a black body at [temperature] Kelvin, by piecewise cubic fits. */
		@Suppress("detekt:MagicNumber")
		private fun planckianXy(temperature: Double): Pair<Double, Double> {
			// x is a cubic in 1/T split at 4000 K; y is a cubic in x split at 2222 K and 4000 K;
			// the pair returned is (x, y).
			val t = temperature
			val ri: Double
			val denominator: Double
			if (t <= 4000.0) {
				ri = -0.2661239 * 1.0e9 / (t * t * t) - 0.2343589 * 1.0e6 / (t * t) + 0.8776956 * 1.0e3 / t
				denominator = 0.179910
			} else {
				ri = -3.0258469 * 1.0e9 / (t * t * t) + 2.1070379 * 1.0e6 / (t * t) + 0.2226347 * 1.0e3 / t
				denominator = 0.240390
			}
			val r = ri + denominator

			val g: Double
			if (t <= 2222.0) {
				g = -1.10638140 * r * r * r - 1.34811020 * r * r + 2.18555832 * r - 0.20219683
			} else if (t <= 4000.0) {
				g = -0.95494760 * r * r * r - 1.37418593 * r * r + 2.09137015 * r - 0.16748867
			} else {
				g = 3.08175800 * r * r * r - 5.87338670 * r * r + 3.75112997 * r - 0.37001483
			}
			return r to g
		}

		private fun ColorSpaceTransform.toArray(): DoubleArray {
			val m = DoubleArray(9)
			// getElement takes the column first, so m is filled row-major.
			for (row in 0..2) for (col in 0..2) m[row * 3 + col] = getElement(col, row).toDouble()
			return m
		}

		/**
		 * The second illuminant's code is matched against these same constants; any other code
		 * gives null.
		 */
		private fun Int.kelvin(): Double? = when (this) {
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_DAYLIGHT,
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D65 -> 6504.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_FLUORESCENT -> 4200.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_TUNGSTEN,
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_A -> 2856.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_FLASH,
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_FINE_WEATHER -> 5500.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_CLOUDY_WEATHER -> 6500.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_SHADE -> 7500.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_DAYLIGHT_FLUORESCENT -> 6430.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_DAY_WHITE_FLUORESCENT -> 4600.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_COOL_WHITE_FLUORESCENT -> 4150.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_WHITE_FLUORESCENT -> 3525.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_B -> 4874.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_C -> 6774.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D55 -> 5503.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D75 -> 7504.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D50 -> 5003.0
			CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_ISO_STUDIO_TUNGSTEN -> 3200.0
			else -> null
		}

		private val XYZ_D50_TO_LINEAR_SRGB = doubleArrayOf(
			3.1338561, -1.6168667, -0.4906146,
			-0.9787684, 1.9161415, 0.0334540,
			0.0719453, -0.2289914, 1.4052427,
		)

		/**
		 * Row-major matrix times column vector.
		 */
		private fun mul(m: DoubleArray, v: DoubleArray) = DoubleArray(3) { m[it * 3] * v[0] + m[it * 3 + 1] * v[1] + m[it * 3 + 2] * v[2] }
		/**
		 * Element i is row i / 3 of a dotted with column i % 3 of b.
		 */
		private fun mul3(a: DoubleArray, b: DoubleArray) = DoubleArray(9) { i -> a[(i / 3) * 3] * b[i % 3] + a[(i / 3) * 3 + 1] * b[i % 3 + 3] + a[(i / 3) * 3 + 2] * b[i % 3 + 6] }
		/**
		 * w = 1 returns a, w = 0 returns b.
		 */
		private fun blend(a: DoubleArray, b: DoubleArray, w: Double) = DoubleArray(9) { a[it] * w + b[it] * (1.0 - w) }
	}
}
