/*
 * Checks what the session store keeps: JSON round trips of settings and records, with their
 * fallbacks for missing or unknown fields, and SessionRepository writing real files under the
 * Robolectric app's filesDir. It also checks CSV rows for captures and the date of the observing
 * night. Several tests change the process-wide default time zone or locale. Both are saved when
 * the class is built and restored after each test, so timestamps and decimal separators cannot
 * leak between tests.
 */
package com.prinonex.hunter.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** JSON round trips of ShootSettings and SessionRecord, SessionRepository on disk, CaptureLog rows. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val savedZone = TimeZone.getDefault()
    private val tokyo = TimeZone.getTimeZone("Asia/Tokyo") // UTC+9, no DST

    private val savedLocale = Locale.getDefault()
    /**
     * Runs after every test, including failed ones, because TimeZone and Locale defaults are
     * global and later tests would otherwise inherit Tokyo or German formatting.
     */
    @After fun restoreZone() { TimeZone.setDefault(savedZone); Locale.setDefault(savedLocale) }

    /**
     * Calendar months are zero-based, so 2 is March. clear() zeroes every field first, so fields
     * that are not set do not carry the current time.
     */
    private fun tokyoMs(d: Int, h: Int, mi: Int, s: Int = 0, ms: Int = 0): Long = // in March 2024
        Calendar.getInstance(tokyo).apply { clear(); set(2024, 2, d, h, mi, s); set(Calendar.MILLISECOND, ms) }.timeInMillis

    /**
     * Every field differs from its default, so a field dropped by toJson or fromJson breaks the
     * equality below.
     */
    private val settings = ShootSettings(2.5, 1600, 0.25f, WbMode.KELVIN, 3200, StackMode.MEAN, -1.5f, 30.0, 90, 100, true, "Perseids")
    /**
     * A record with every optional field filled, including the three nullable strings.
     */
    private val full = SessionRecord(
        "20240813_213000", 1_723_552_200_000, "2024-08-13", settings, SessionStatus.PAUSED, 7, 5, 1, 2, 123_456_789,
        1_723_560_000_000, "IMG_000006.jpg", "content://media/external/images/media/42", 1_723_560_001_000,
        1_723_570_000_000, "Stopped by user", 3_600_000,
    )

    /**
     * Serializing to text and parsing back makes the round trip go through the written form, not
     * only the JSONObject built in memory.
     */
    private fun reparse(o: JSONObject) = JSONObject(o.toString())

    @Test
    fun settingsRoundTripAndFallBackToDefaults() {
        assertEquals(settings, ShootSettings.fromJson(reparse(settings.toJson())))
        // Unknown enum names (SODIUM, MEDIAN) fall back to the defaults. A missing presetName
        // becomes "Custom", and only kelvin keeps its given value.
        assertEquals(
            ShootSettings(kelvin = 5000, presetName = "Custom"),
            ShootSettings.fromJson(JSONObject("""{"kelvin":5000,"wbMode":"SODIUM","stackMode":"MEDIAN"}""")),
        )
    }

    @Test
    fun recordRoundTripsAndLeavesOutNullStrings() {
        assertEquals(full, SessionRecord.fromJson(reparse(full.toJson())))
        val bare = SessionRecord("a", 1, "2024-08-13", ShootSettings(), updatedAtMs = 2)
        val json = bare.toJson()
        // Null strings are left out as keys instead of being written as JSON null.
        listOf("lastPhotoName", "lastPhotoUri", "endReason").forEach { assertFalse(it, json.has(it)) }
        assertEquals(bare, SessionRecord.fromJson(reparse(json)))
    }

    @Test
    fun recordDefaultsForMissingOrUnknownFieldsButRequiresItsIdentity() {
        // The string "null" for lastPhotoName and an empty endReason are both read back as the
        // unset defaults.
        val minimal = JSONObject("""{"id":"x","startedAtMs":5,"folderDate":"d","settings":{},"lastPhotoName":"null","endReason":""}""")
        // A missing status reads as FINISHED, and a missing updatedAtMs as 0.
        val expected = SessionRecord("x", 5, "d", ShootSettings(presetName = "Custom"), SessionStatus.FINISHED, updatedAtMs = 0)
        assertEquals(expected, SessionRecord.fromJson(minimal))
        // An unknown status name also reads as FINISHED.
        assertEquals(expected, SessionRecord.fromJson(minimal.put("status", "ARCHIVED")))
        // The four identity fields have no fallback: removing any one makes fromJson throw
        // JSONException.
        for (key in listOf("id", "startedAtMs", "folderDate", "settings")) {
            assertThrows(key, JSONException::class.java) { SessionRecord.fromJson(full.toJson().apply { remove(key) }) }
        }
    }

    @Test
    fun repositoryKeepsTheLastSavedSessionAsCurrent() {
        val repo = SessionRepository(context)
        // newRecord does not persist anything, so no session is current yet.
        repo.newRecord(ShootSettings()) // builds only
        assertNull(repo.current())

        val first = full.copy(updatedAtMs = 1)
        repo.save(first)
        val read = repo.current()!!
        // save stamps updatedAtMs in the file it writes, while the object passed in keeps 1.
        assertNotEquals(1L, read.updatedAtMs) // stamped in the written copy only
        assertEquals(first, read.copy(updatedAtMs = 1))

        // Saving a different id makes that session current.
        repo.save(full.copy(id = "20240814_210000"))
        assertEquals("20240814_210000", repo.current()!!.id)
        // Each session has its own directory under filesDir/sessions, named by id. No
        // session.json.tmp remains after a save.
        val dir = File(context.filesDir, "sessions/20240814_210000")
        assertFalse(File(dir, "session.json.tmp").exists())
        File(dir, "session.json").writeText("{not json")
        // An unreadable session.json yields null instead of an exception.
        assertNull(repo.current())
    }

    @Test
    fun captureLogFileGetsOneHeaderAndCsvRowsQuoteTheNote() {
        TimeZone.setDefault(tokyo)
        val t = tokyoMs(13, 21, 30, 0, 123)
        // Double quotes inside the note become single quotes, and the whole note is wrapped in
        // double quotes so its comma stays in one column.
        val ok = CaptureLog(3, "IMG_000003.jpg", true, t, 4, 8_000_000_000, 7_999_000_000, 800, 0.25f, 0.5, 1234, 5_000_000, "said \"hi\", then left")
        // Null fields become empty columns, and bias is printed with three decimals, so -1.23456
        // becomes -1.235.
        val failed = CaptureLog(4, "", false, t, 4, 8_000_000_000, null, null, null, -1.23456, 0, 0, "")
        assertEquals(
            "3,IMG_000003.jpg,ok,2024-03-13T21:30:00.123+0900,4,8000000000,7999000000,800,0.25,0.500,1234,5000000,\"said 'hi', then left\"",
            ok.toCsv(),
        )
        assertEquals("4,,failed,2024-03-13T21:30:00.123+0900,4,8000000000,,,,-1.235,0,0,\"\"", failed.toCsv())
        Locale.setDefault(Locale.GERMANY) // a decimal comma would split bias into two columns
        // The same string under the German locale shows that number formatting does not follow the
        // default locale.
        assertEquals("4,,failed,2024-03-13T21:30:00.123+0900,4,8000000000,,,,-1.235,0,0,\"\"", failed.toCsv())

        val repo = SessionRepository(context)
        repo.appendCapture(full, ok)
        repo.appendCapture(full, failed)
        // The header is written once, when the file is created, and each appendCapture adds one
        // row in call order.
        assertEquals(listOf(CaptureLog.HEADER, ok.toCsv(), failed.toCsv()), repo.capturesFile(full).readLines())
    }

    @Test
    fun observingNightRollsBackBeforeLocalNoon() {
        TimeZone.setDefault(tokyo)
        // 03:00 on 1 March still belongs to the night that began on 29 February, since 2024 is a
        // leap year.
        assertEquals("2024-02-29", SessionRepository.observingNight(tokyoMs(1, 3, 0)))
        assertEquals("2024-02-29", SessionRepository.observingNight(tokyoMs(1, 11, 59, 59)))
        // The date switches exactly at local noon: 11:59:59 stays on the previous day, 12:00 does
        // not.
        assertEquals("2024-03-01", SessionRepository.observingNight(tokyoMs(1, 12, 0)))
    }
}
