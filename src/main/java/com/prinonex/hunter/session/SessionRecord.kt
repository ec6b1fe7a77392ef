/*
 * Holds one shooting session's settings, counters and timing as an immutable value, and converts
 * it to and from org.json. toJson writes every field under its own name, with status as its enum
 * name and settings nested through ShootSettings.toJson. fromJson reads the same key names back,
 * so the two key lists must stay in step.
 */
package com.prinonex.hunter.session

import org.json.JSONObject

/**
 * Resumable session state, persisted as JSON in the app-internal
 * `files/sessions/<id>/session.json`.
 */
data class SessionRecord(
    val id: String,
    val startedAtMs: Long,
    val folderDate: String,               // observing-night folder date (before noon rolls back a day)
    val settings: ShootSettings,
    val status: SessionStatus = SessionStatus.ACTIVE,
    val nextIndex: Int = 1,
    val photosOk: Int = 0,
    val photosFailed: Int = 0,
    val framesFailed: Int = 0,
    val bytesWritten: Long = 0,
    val lastPhotoAtMs: Long = 0,
    val lastPhotoName: String? = null,
    val lastPhotoUri: String? = null,
    val updatedAtMs: Long = System.currentTimeMillis(),
    val endedAtMs: Long = 0,
    val endReason: String? = null,
    /** Accumulated active shooting time. */
    val activeMs: Long = 0,
) {
    /**
     * Null lastPhotoName, lastPhotoUri or endReason are handed to JSONObject.put, which removes
     * the key instead of storing a null, so those keys are simply absent from the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("startedAtMs", startedAtMs)
        .put("folderDate", folderDate)
        .put("settings", settings.toJson())
        .put("status", status.name)
        .put("nextIndex", nextIndex)
        .put("photosOk", photosOk)
        .put("photosFailed", photosFailed)
        .put("framesFailed", framesFailed)
        .put("bytesWritten", bytesWritten)
        .put("lastPhotoAtMs", lastPhotoAtMs)
        .put("lastPhotoName", lastPhotoName)
        .put("lastPhotoUri", lastPhotoUri)
        .put("updatedAtMs", updatedAtMs)
        .put("endedAtMs", endedAtMs)
        .put("endReason", endReason)
        .put("activeMs", activeMs)

    companion object {
        // id, startedAtMs, folderDate and settings are required and throw JSONException when
        // missing; every other field falls back to a default, with nextIndex matching the
        // constructor's 1 but updatedAtMs becoming 0 rather than the current time. A missing or
        // unknown status reads back as FINISHED, never ACTIVE. optString gives an empty string for
        // a missing key, so the three optional strings treat both empty text and the literal text
        // null as absent.
        fun fromJson(o: JSONObject): SessionRecord = SessionRecord(
            id = o.getString("id"),
            startedAtMs = o.getLong("startedAtMs"),
            folderDate = o.getString("folderDate"),
            settings = ShootSettings.fromJson(o.getJSONObject("settings")),
            status = runCatching { SessionStatus.valueOf(o.getString("status")) }
                .getOrDefault(SessionStatus.FINISHED),
            nextIndex = o.optInt("nextIndex", 1),
            photosOk = o.optInt("photosOk"),
            photosFailed = o.optInt("photosFailed"),
            framesFailed = o.optInt("framesFailed"),
            bytesWritten = o.optLong("bytesWritten"),
            lastPhotoAtMs = o.optLong("lastPhotoAtMs"),
            lastPhotoName = o.optString("lastPhotoName").takeIf { it.isNotEmpty() && it != "null" },
            lastPhotoUri = o.optString("lastPhotoUri").takeIf { it.isNotEmpty() && it != "null" },
            updatedAtMs = o.optLong("updatedAtMs"),
            endedAtMs = o.optLong("endedAtMs"),
            endReason = o.optString("endReason").takeIf { it.isNotEmpty() && it != "null" },
            activeMs = o.optLong("activeMs"),
        )
    }
}
