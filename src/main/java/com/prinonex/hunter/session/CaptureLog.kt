/*
 * Turns one capture result into a CSV line whose thirteen columns follow HEADER's order; camera
 * results that are null become empty fields.
 */
package com.prinonex.hunter.session

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One row of the capture log. */
data class CaptureLog(
    val index: Int,
    val name: String,
    val ok: Boolean,
    val wallTime: Long,
    val frames: Int,
    val subExposureNs: Long,
    val resultExposureNs: Long?,
    val resultIso: Int?,
    val resultFocus: Float?,
    val bias: Double,
    val saveMs: Long,
    val bytes: Long,
    val note: String,
) {
    fun toCsv(): String {
        // Local time to the millisecond with a numeric zone offset, using a new formatter on each
        // call.
        val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date(wallTime))
        // The note is wrapped in double quotes, and its own double quotes become single ones, so
        // commas inside it stay in one field; bias always gets three decimals with a point, so 0.5
        // becomes 0.500 in every locale.
        return listOf(
            index, name, if (ok) "ok" else "failed", ts, frames, subExposureNs,
            resultExposureNs ?: "", resultIso ?: "", resultFocus ?: "",
            "%.3f".format(Locale.US, bias), saveMs, bytes, "\"" + note.replace("\"", "'") + "\"",
        ).joinToString(",")
    }

    companion object {
        const val HEADER =
            "index,file,status,time,frames,sub_exposure_ns,result_exposure_ns,result_iso," +
                "result_focus_diopters,bias,save_ms,bytes,note"
    }
}
