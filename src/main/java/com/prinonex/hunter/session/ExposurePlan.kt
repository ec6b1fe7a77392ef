/*
 * Splits a requested exposure into equal sub-exposures that fit the camera's maximum, and
 * describes the result as a single or stacked exposure.
 */
package com.prinonex.hunter.session

import com.prinonex.hunter.camera.CameraCapabilities
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * How a requested exposure gets realised: as a single frame, or as several equal
 * sub-exposures no longer than the camera's maximum, combined by a [StackMode].
 */
data class ExposurePlan(val frames: Int, val subExposureNs: Long) {
    val totalNs: Long get() = frames * subExposureNs
    val stacked: Boolean get() = frames > 1

    fun describe(mode: StackMode): String =
        if (!stacked) {
            "Single ${formatSec(subExposureNs / 1e9)} exposure"
        } else {
            "$frames × ${formatSec(subExposureNs / 1e9)} stacked (${mode.label.lowercase()}) = " +
                formatSec(totalNs / 1e9)
        }

    companion object {
        fun of(exposureSec: Double, caps: CameraCapabilities): ExposurePlan {
            // The request is first raised to the shortest advertised exposure, then split into the
            // fewest frames no longer than maxSubExposureNs; for example, 32 s with a 10 s maximum
            // gives ceil(3.2) = 4 frames of 8 s.
            val wantedNs = (exposureSec * 1e9).roundToLong()
                .coerceAtLeast(caps.advertisedExposureNs.lower)
            val frames = ceil(wantedNs.toDouble() / caps.maxSubExposureNs).toInt().coerceAtLeast(1)
            // Integer division can leave totalNs up to frames − 1 ns below the request.
            return ExposurePlan(frames, wantedNs / frames)
        }
    }
}
