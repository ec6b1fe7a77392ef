/*
 * Holds one session's manual capture settings and round-trips them through org.json. toJson writes
 * every field under its property name, with enums stored by name and floats widened to doubles.
 * fromJson reads the same keys back, and a missing key falls back to a default, so partial JSON
 * still loads.
 */
package com.prinonex.hunter.session

import org.json.JSONObject

/** Manual capture settings for a shooting session. */
data class ShootSettings(
    val exposureSec: Double = 10.0,
    val iso: Int = 800,
    val focusDiopters: Float = 0f,
    val wbMode: WbMode = WbMode.AUTO,
    val kelvin: Int = 4000,
    val stackMode: StackMode = StackMode.SUM,
    val outputEv: Float = 0f,
    val intervalSec: Double = 12.0,
    val durationMin: Int = 360,
    val maxPhotos: Int = 0,
    val saveDng: Boolean = false,
    val presetName: String = "Default",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("exposureSec", exposureSec)
        .put("iso", iso)
        .put("focusDiopters", focusDiopters.toDouble())
        .put("wbMode", wbMode.name)
        .put("kelvin", kelvin)
        .put("stackMode", stackMode.name)
        .put("outputEv", outputEv.toDouble())
        .put("intervalSec", intervalSec)
        .put("durationMin", durationMin)
        .put("maxPhotos", maxPhotos)
        .put("saveDng", saveDng)
        .put("presetName", presetName)

    companion object {
        // Defaults mirror the constructor except presetName, which becomes "Custom" rather than
        // "Default" when absent; an unrecognised enum name makes valueOf throw, and runCatching
        // turns that into AUTO or SUM.
        fun fromJson(o: JSONObject): ShootSettings {
            return ShootSettings(
                exposureSec = o.optDouble("exposureSec", 10.0),
                iso = o.optInt("iso", 800),
                focusDiopters = o.optDouble("focusDiopters", 0.0).toFloat(),
                wbMode = runCatching { WbMode.valueOf(o.optString("wbMode")) }.getOrDefault(WbMode.AUTO),
                kelvin = o.optInt("kelvin", 4000),
                stackMode = runCatching { StackMode.valueOf(o.optString("stackMode")) }.getOrDefault(StackMode.SUM),
                outputEv = o.optDouble("outputEv", 0.0).toFloat(),
                intervalSec = o.optDouble("intervalSec", 12.0),
                durationMin = o.optInt("durationMin", 360),
                maxPhotos = o.optInt("maxPhotos", 0),
                saveDng = o.optBoolean("saveDng", false),
                presetName = o.optString("presetName", "Custom"),
            )
        }
    }
}
