/*
 * Checks settings against a camera's capabilities and formats exposure times for display.
 */
@file:JvmName("ShootSettingsKt")

package com.prinonex.hunter.session

import com.prinonex.hunter.camera.CameraCapabilities

/** Longest single exposure accepted by [validate]. */
const val MAX_EFFECTIVE_EXPOSURE_SEC = 32.0

/**
 * Collects every failed rule instead of stopping at the first, so an empty list means the settings
 * pass.
 */
fun ShootSettings.validate(caps: CameraCapabilities): List<String> = buildList {
    if (iso !in caps.isoRange) {
        add("ISO $iso is outside this sensor's range ${caps.isoRange.lower}–${caps.isoRange.upper}.")
    }
    if (exposureSec > MAX_EFFECTIVE_EXPOSURE_SEC) {
        add("Exposure is limited to 32 s.")
    }
    // Seconds are scaled to nanoseconds to match the sensor bound, e.g. 0.001 s becomes 1,000,000
    // ns.
    if (exposureSec * 1_000_000_000.0 < caps.advertisedExposureNs.lower) {
        add("Exposure is shorter than the sensor minimum.")
    }
    if (focusDiopters < 0f || focusDiopters > caps.minFocusDiopters) {
        add("Focus must be between 0 (infinity) and ${caps.minFocusDiopters} diopters.")
    }
    if (intervalSec <= 0) {
        add("Interval must be positive.")
    }
}

/**
 * Traced: 12.4 gives "12 s", 2.5 gives "2.5 s", 0.25 gives "0.25 s" after trimming "0.250", and
 * 0.004 gives "1/250 s".
 */
fun formatSec(s: Double): String = when {
    s >= 10 -> "%.0f s".format(s)
    s >= 1 -> if (s % 1 < 0.01) "%.0f s".format(s) else "%.1f s".format(s)
    s >= 0.1 -> "%.3f".format(s).trimEnd('0').trimEnd('.') + " s"
    else -> "1/%.0f s".format(1 / s)
}
