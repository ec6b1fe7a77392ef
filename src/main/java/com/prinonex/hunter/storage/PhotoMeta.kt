/*
 * Immutable bundle of capture settings and timing that PhotoWriter turns into EXIF tags and a DNG
 * description.
 */
package com.prinonex.hunter.storage

data class PhotoMeta(
    val takenAtMs: Long,
    val totalExposureSec: Double,
    val frames: Int,
    val subExposureSec: Double,
    val iso: Int,
    val focusDiopters: Float?,
    val description: String,
    val outputEv: Float,
    val manualWb: Boolean,
    val sensorOrientation: Int,
    val aperture: Float?,
    val focalLengthMm: Float?,
)
