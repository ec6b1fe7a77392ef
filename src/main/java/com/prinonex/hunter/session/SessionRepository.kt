/*
 * Stores sessions in app-internal storage, one directory per session id, each holding a JSON
 * snapshot and a CSV capture log, plus a pointer file naming the last saved session. newRecord
 * only builds a record and writes nothing. save writes the snapshot and then moves the pointer,
 * and current reads back whichever record the pointer names. appendCapture and capturesFile
 * resolve the same per-id CSV path.
 */
package com.prinonex.hunter.session

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * On-disk session store in app-internal storage.
 *
 * Layout:
 * ```
 * files/sessions/
 *   current.txt                     // id of the last saved session
 *   <session-id>/
 *     session.json                  // latest SessionRecord snapshot
 *     captures.csv                  // append-only per-capture log
 * ```
 */
class SessionRepository(context: Context) {

    /**
     * Created once at construction, before any write happens.
     */
    private val root: File = File(context.filesDir, "sessions").apply { mkdirs() }
    private val currentPointer: File = File(root, "current.txt")

    fun newRecord(settings: ShootSettings): SessionRecord {
        val now = System.currentTimeMillis()
        // The id is the local start time to the second, so two sessions created within the same
        // second get the same id and share a directory.
        val id = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(now))
        return SessionRecord(
            id = id,
            startedAtMs = now,
            folderDate = observingNight(now),
            settings = settings,
        )
    }

    /** Persist the session (write to a temp file, then rename). */
    fun save(record: SessionRecord) {
        val dir = File(root, record.id).apply { mkdirs() }
        val tmp = File(dir, "session.json.tmp")
        // The fresh updatedAtMs goes only into the written copy; the caller's record keeps its old
        // value.
        tmp.writeText(record.copy(updatedAtMs = System.currentTimeMillis()).toJson().toString(2))
        // When the rename fails, the text is copied into session.json directly and the temp file
        // is removed.
        if (!tmp.renameTo(File(dir, "session.json"))) {
            File(dir, "session.json").writeText(tmp.readText())
            tmp.delete()
        }
        // The pointer is written only after the snapshot, so an exception while writing the
        // snapshot leaves it naming the previous session.
        currentPointer.writeText(record.id)
    }

    /** The most recently saved session, whatever its status. */
    fun current(): SessionRecord? {
        if (!currentPointer.exists()) return null
        val id = currentPointer.readText().trim()
        val f = File(File(root, id), "session.json")
        // A missing file or malformed JSON gives null instead of throwing.
        return runCatching { SessionRecord.fromJson(JSONObject(f.readText())) }.getOrNull()
    }

    /** Append one capture line to the per-session CSV log (header on first write). */
    fun appendCapture(record: SessionRecord, line: CaptureLog) {
        val dir = File(root, record.id).apply { mkdirs() }
        val csv = File(dir, "captures.csv")
        // The header goes in only when the file does not exist yet, so later calls append rows
        // beneath it.
        if (!csv.exists()) {
            csv.writeText(CaptureLog.HEADER + "\n")
        }
        csv.appendText(line.toCsv() + "\n")
    }

    fun capturesFile(record: SessionRecord): File = File(File(root, record.id), "captures.csv")

    companion object {
        /** Observing night: before noon we're still in "yesterday"'s night (rolls past midnight). */
        fun observingNight(ms: Long): String {
            val cal = Calendar.getInstance().apply { timeInMillis = ms }
            // Uses the device's default time zone, for example 03:00 on the 14th and 21:00 on the
            // 13th both give the 13th's date.
            if (cal.get(Calendar.HOUR_OF_DAY) < 12) cal.add(Calendar.DAY_OF_MONTH, -1)
            return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        }
    }
}
