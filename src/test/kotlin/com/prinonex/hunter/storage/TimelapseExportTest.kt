/*
 * Runs a whole session through the Phone harness with MainActivity on screen, presses the export
 * button, and reads the resulting file back from MediaStore. The RIFF chunk tree is parsed by
 * hand, so the frames can be compared byte for byte with the session's published JPEGs. shoot and
 * export drive the app and wait on SessionHub.state, advancing simulated time only through the
 * Phone. videos, fourcc and chunks read the results.
 */
package com.prinonex.hunter.storage

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prinonex.hunter.MainActivity
import com.prinonex.hunter.service.ShootingService
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.stubs.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * "Export timelapse" in the session summary, as MainActivity runs it after a session on the
 * stand-in camera (160×120): a Motion-JPEG AVI of the session's photos in Movies/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimelapseExportTest {
    /**
     * Order 0 makes Phone the outer rule, so the camera and service exist before the Compose rule
     * starts and are torn down after it.
     */
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The video collection on the primary external volume, which videos() queries.
     */
    private val movies = MediaStore.Video.Media.getContentUri("external_primary")

    /** Shoots with MainActivity on screen; [stopAfterMs] taps the notification's Stop that long after the start. */
    private fun shoot(settings: ShootSettings, stopAfterMs: Long? = null): SessionRecord {
        // The activity comes first so its bind to the service is in place. The start intent is
        // then handed to onStartCommand by Phone during settling.
        phone.launch(MainActivity::class.java)
        phone.context.startForegroundService(Intent(phone.context, ShootingService::class.java)
            .setAction(ShootingService.ACTION_START)
            .putExtra(ShootingService.EXTRA_SETTINGS, settings.toJson().toString()))
        // When given, simulated time runs for that long before the notification's Stop is tapped.
        stopAfterMs?.let { phone.advance(it); phone.clickNotificationAction("Stop") }
        // Simulated time advances until a summary is published, with the harness's default
        // timeout.
        phone.runUntil("the session summary") { SessionHub.state.value.summary != null }
        return SessionHub.state.value.summary!!.record
    }

    /** Taps "Export timelapse" and waits for its outcome. */
    private fun export(): String {
        compose.onNodeWithText("Export timelapse").performClick()
        val status = { SessionHub.state.value.exportStatus.orEmpty() }
        // Export is done once the status starts with "Saved" or "Export failed". Other texts count
        // as still in progress.
        phone.runUntil("export") { status().startsWith("Saved") || status().startsWith("Export failed") }
        // The same status text must also be shown on screen.
        compose.onNodeWithText(status(), substring = true).assertExists()
        return status()
    }

    private fun read(uri: Uri) = phone.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /** MediaStore's video collection as "RELATIVE_PATH/DISPLAY_NAME" to Uri. */
    private fun videos(): Map<String, Uri> = phone.context.contentResolver.query(movies, arrayOf(MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c ->
        buildMap { while (c.moveToNext()) put(c.getString(1) + c.getString(2), ContentUris.withAppendedId(movies, c.getLong(0))) }
    }

    /**
     * Reads four bytes at an absolute offset as ASCII, without moving the buffer's position.
     */
    private fun ByteBuffer.fourcc(at: Int) = String(ByteArray(4) { get(at + it) }, Charsets.US_ASCII)

    /** The chunks from [from] to [to] as (fourcc, payload offset, size); a LIST is named by its type. */
    private fun chunks(b: ByteBuffer, from: Int, to: Int) = buildList {
        var at = from
        while (at < to) {
            // A RIFF chunk is a 4-byte id, a 4-byte little-endian payload size, then the payload.
            // A LIST payload begins with its own 4-byte type, hence offset +12 and size - 4.
            val size = b.getInt(at + 4)
            add(if (b.fourcc(at) == "LIST") Triple(b.fourcc(at + 8), at + 12, size - 4) else Triple(b.fourcc(at), at + 8, size))
            // Payloads are padded to an even length, so a 5-byte payload puts the next chunk 14
            // bytes further on.
            at += 8 + size + size % 2
        }
    }

    @Test
    fun exportWritesAnMjpegAviOfTheSessionsPhotos() {
        // A 0.5 s exposure every 1 s with maxPhotos 3, so the session ends by itself after three
        // photos.
        val record = shoot(ShootSettings(exposureSec = 0.5, intervalSec = 1.0, maxPhotos = 3))
        assertEquals("Saved ${record.id}.avi", export())
        // Robolectric's media provider keeps one table for all collections: the video is listed too.
        val photos = phone.photos().filterKeys { it.endsWith(".jpg") }.values.map(::read)
        assertEquals(3, photos.size)

        // The video lands under Movies/PrinonexMeteorHunter/<folderDate>/ and is named after the
        // session id.
        val avi = read(videos().getValue("Movies/PrinonexMeteorHunter/${record.folderDate}/${record.id}.avi"))
        val b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf("RIFF", "AVI "), listOf(b.fourcc(0), b.fourcc(8)))
        // The RIFF size counts everything after its own 8-byte header.
        assertEquals(avi.size - 8, b.getInt(4))
        // Top-level chunks after the 12-byte RIFF header, keyed by id, or by type for a LIST.
        val top = chunks(b, 12, avi.size).associateBy { it.first }
        val hdrl = top.getValue("hdrl")
        val avih = chunks(b, hdrl.second, hdrl.second + hdrl.third).first()
        assertEquals("avih", avih.first)
        assertEquals(listOf(3, 160, 120), listOf(16, 32, 36).map { b.getInt(avih.second + it) })

        val movi = top.getValue("movi")
        val frames = chunks(b, movi.second, movi.second + movi.third)
        // Each frame is a "00dc" chunk, compressed video of stream 0.
        assertEquals(List(3) { "00dc" }, frames.map { it.first })
        // The photos come from a map sorted by name, so frame i must equal the i-th JPEG byte for
        // byte.
        frames.zip(photos).forEach { (f, jpeg) -> assertArrayEquals(jpeg, avi.copyOfRange(f.second, f.second + f.third)) }
        // idx1: one key-frame entry per frame, its offset counted from the movi list's type.
        val idx1 = top.getValue("idx1")
        // Each idx1 entry takes 16 bytes: id, flags, offset, size.
        assertEquals(3 * 16, idx1.third)
        frames.forEachIndexed { i, f ->
            val e = idx1.second + 16 * i
            // 0x10 marks a key frame. The offset runs from the movi type to the frame's chunk
            // header: with "movi" at 1000 and the first header at 1004, it is 4.
            assertEquals(listOf("00dc", 0x10, f.second - 8 - (movi.second - 4), f.third),
                listOf(b.fourcc(e), b.getInt(e + 4), b.getInt(e + 8), b.getInt(e + 12)))
        }
    }

    @Test
    fun exportOfASessionWithoutPhotosFailsAndWritesNothing() {
        // A 4 s exposure stopped after 1 s, so no photo is ever completed.
        shoot(ShootSettings(exposureSec = 4.0, intervalSec = 5.0), stopAfterMs = 1_000)
        assertEquals("Export failed: No saved photos in this session", export())
        assertTrue(phone.photos().isEmpty())
        assertTrue(videos().isEmpty())
        // A failed export leaves no video in MediaStore and no .avi file in the cache directory.
        assertTrue(phone.context.cacheDir.listFiles().orEmpty().none { it.name.endsWith(".avi") })
    }
}
