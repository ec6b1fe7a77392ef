/*
 * Stands in for what the camera looks at: a scene as Y/U/V planes, as a frame at the reference
 * exposure and ISO would record it, plus the sensor's black level and a per-frame brightness
 * cycle (scintillation). The sensor stand-in reads it through luma, chroma and raw.
 */
package com.prinonex.hunter.stubs

import kotlin.math.roundToInt

/**
 * [y] holds width × height luma values, [u] and [v] (width / 2) × (height / 2) chroma values,
 * row-major, as a capture of [exposureNs] at [iso] records them. Another capture scales the signal
 * by its exposure × ISO over that reference ([gain]) and by `flicker[frame % flicker.size]`, then
 * adds [blackLevel] to luma and clamps.
 */
class Scene(
    val width: Int,
    val height: Int,
    val y: ByteArray,
    val u: ByteArray,
    val v: ByteArray,
    val exposureNs: Long = 1_000_000_000L,
    val iso: Int = 800,
    val blackLevel: Int = 0,
    val flicker: FloatArray = floatArrayOf(1f),
) {
    /** Exposure × ISO of a capture relative to the scene's reference. */
    fun gain(exposureNs: Long, iso: Int): Double = exposureNs.toDouble() * iso / (this.exposureNs.toDouble() * this.iso)

    private fun scale(gain: Double, frame: Long) = gain * flicker[(frame % flicker.size).toInt()]

    /** Luma (0–255) that frame number [frame] records at scene pixel ([x], [y]). */
    fun luma(x: Int, y: Int, gain: Double, frame: Long): Int =
        (blackLevel + ((this.y[y * width + x].toInt() and 0xff) * scale(gain, frame)).roundToInt()).coerceIn(0, 255)

    /** Chroma (0–255, neutral 128) of [plane] ([u] or [v]) at chroma sample ([cx], [cy]). */
    fun chroma(plane: ByteArray, cx: Int, cy: Int, gain: Double, frame: Long): Int =
        (128 + (((plane[cy * (width / 2) + cx].toInt() and 0xff) - 128) * scale(gain, frame)).roundToInt()).coerceIn(0, 255)

    /** RAW sample at ([x], [y]): luma signal on a 10-bit scale, no black level, clamped to [whiteLevel]. */
    fun raw(x: Int, y: Int, gain: Double, frame: Long, whiteLevel: Int): Int =
        ((this.y[y * width + x].toInt() and 0xff) * 4 * scale(gain, frame)).roundToInt().coerceIn(0, whiteLevel)

    companion object {
        /** A neutral grey scene whose luma at (x, y) is [luma]. */
        fun grey(
            width: Int = 160,
            height: Int = 120,
            blackLevel: Int = 0,
            flicker: FloatArray = floatArrayOf(1f),
            luma: (x: Int, y: Int) -> Int,
        ) = Scene(
            width, height,
            ByteArray(width * height) { i -> luma(i % width, i / width).toByte() },
            ByteArray(width / 2 * (height / 2)) { 128.toByte() },
            ByteArray(width / 2 * (height / 2)) { 128.toByte() },
            blackLevel = blackLevel, flicker = flicker,
        )

        /**
         * A dark, slightly blue sky, brighter towards the horizon (bottom), with a few bright
         * square stars (2 px across per 160 px of width); sensor black level 2.
         */
        fun nightSky(width: Int = 160, height: Int = 120): Scene {
            val y = ByteArray(width * height) { i -> (4 + 5 * (i / width) / height).toByte() }
            val stars = listOf(0.12 to 0.20, 0.31 to 0.62, 0.47 to 0.35, 0.66 to 0.15, 0.78 to 0.71, 0.90 to 0.44)
            val size = maxOf(2, width / 80)
            stars.forEachIndexed { n, (fx, fy) ->
                val sx = (fx * width).toInt()
                val sy = (fy * height).toInt()
                for (dy in 0 until size) for (dx in 0 until size) y[(sy + dy) * width + sx + dx] = (180 + 14 * n).toByte()
            }
            return Scene(
                width, height, y,
                ByteArray(width / 2 * (height / 2)) { 131.toByte() },
                ByteArray(width / 2 * (height / 2)) { 126.toByte() },
                blackLevel = 2,
            )
        }
    }
}
