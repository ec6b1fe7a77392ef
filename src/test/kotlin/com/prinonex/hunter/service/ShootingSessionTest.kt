package com.prinonex.hunter.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.prinonex.hunter.session.ExposurePlan
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.StackMode
import com.prinonex.hunter.stubs.Phone
import com.prinonex.hunter.stubs.Scene
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

/**
 * A session as ShootingService runs it, on the stand-in camera: grey stripes 32 px wide that
 * twinkle by ±25 % from frame to frame, over a sensor black level of 3.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShootingSessionTest {
    /**
     * Five levels of 32 px each make a frame 160 px wide; x / 32 indexes this array, so any wider
     * x would fall outside it.
     */
    private val stripes = intArrayOf(5, 10, 20, 40, 60)
    /**
     * The flicker factor alternates by frame index between 1.25 and 0.75.
     */
    private val scene = Scene.grey(blackLevel = 3, flicker = floatArrayOf(1.25f, 0.75f)) { x, _ -> stripes[x / 32] }

    @get:Rule
    val phone = Phone(initialScene = scene)

    /** 4 s at ISO 800 (the scene's reference): 4 sub-frames of the camera's longest, 1 s; one photo. */
    private val settings = ShootSettings(exposureSec = 4.0, iso = 800, intervalSec = 5.0, maxPhotos = 1)

    private fun shoot(settings: ShootSettings): SessionRecord {
        // Without clearing, runUntil would stop at an earlier session's summary, as in the test
        // that shoots twice.
        SessionHub.update { it.copy(summary = null) }
        phone.context.startForegroundService(Intent(phone.context, ShootingService::class.java)
            .setAction(ShootingService.ACTION_START)
            .putExtra(ShootingService.EXTRA_SETTINGS, settings.toJson().toString()))
        phone.runUntil("the session summary") { SessionHub.state.value.summary != null }
        return SessionHub.state.value.summary!!.record
    }

    /** The bytes of [name] as published in the session's observing-night folder. */
    private fun photo(record: SessionRecord, name: String): ByteArray {
        // getValue throws when the path was never published, so each call also asserts that the
        // file exists.
        val uri = phone.photos().getValue("Pictures/PrinonexMeteorHunter/${record.folderDate}/$name")
        return phone.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /**
     * The luma FrameStacker.finishNv21 gives a stripe: the plan's sub-frames (an even number, so
     * half of each flicker phase, whichever comes first), less the bias that the second dark frame
     * (shortest exposure) measures, no EV.
     */
    private fun expected(stripe: Int, mode: StackMode): Int {
        // Takes the caps the running controller uses, so the plan here matches the service's plan.
        val caps = phone.service.controller.caps
        val plan = ExposurePlan.of(settings.exposureSec, caps)
        // The bias is the luma at the shortest advertised exposure with frame index 1.
        val bias = scene.luma(stripe * 32, 0, scene.gain(caps.advertisedExposureNs.lower, settings.iso), 1)
        // One luma per sub-frame; the frame index picks that frame's flicker phase.
        val frames = (0L until plan.frames).map { scene.luma(stripe * 32, 0, scene.gain(plan.subExposureNs, settings.iso), it) }
        // SUM removes one bias per frame, MEAN then divides by the frame count, and MAX keeps the
        // brightest frame minus a single bias.
        val x = when (mode) {
            StackMode.SUM -> frames.sum() - plan.frames * bias
            StackMode.MEAN -> (frames.sum() - plan.frames * bias) / plan.frames.toDouble()
            StackMode.MAX -> frames.max() - bias
        }.toDouble() / 255.0
        // The sRGB transfer curve is linear × 12.92 near black and a 1/2.4 power above, with x
        // capped at 1. For example, x = 0.5 gives 1.055 × 0.7492 − 0.055 = 0.7354, which becomes
        // 187 after scaling.
        val srgb = if (x <= 0.0031308) x * 12.92 else 1.055 * min(1.0, x).pow(1 / 2.4) - 0.055
        // toInt truncates, which the ±2 tolerance absorbs.
        return (srgb * 255).toInt()
    }

    /** Decoded grey of each stripe's middle 16×16 block equals [mode]'s expectation within JPEG loss. */
    private fun assertStripes(jpeg: ByteArray, mode: StackMode) {
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        for (s in stripes.indices) {
            // Samples the centre column of stripe s at row 60.
            val px = bitmap.getPixel(s * 32 + 16, 60)
            // Splits the ARGB pixel into R, G and B; all three must lie within 2 of the expected
            // grey.
            val grey = listOf(px shr 16 and 0xff, px shr 8 and 0xff, px and 0xff)
            val want = expected(s, mode)
            assertTrue("$mode stripe $s: $grey, expected $want", grey.all { abs(it - want) <= 2 })
        }
    }

    @Test
    fun startShootsStackedJpegWithExif() {
        val jpeg = photo(shoot(settings), "IMG_000001.jpg")
        assertStripes(jpeg, StackMode.SUM)
        val exif = ExifInterface(jpeg.inputStream())
        assertEquals("800", exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY))
        // EXIF must carry the 4 s total exposure, not the 1 s sub-frame.
        assertEquals(4.0, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0), 1e-6)
        assertEquals("Prinonex Meteor Hunter: 4 x 1 s stacked (sum) = 4 s, ISO 800, focus infinity, WB auto",
            exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
    }

    @Test
    fun maxPhotosEndsTheSessionWithSummaryAndLogs() {
        val record = shoot(settings.copy(maxPhotos = 2))
        assertEquals("Photo limit reached", record.endReason)
        assertEquals(listOf("IMG_000001.jpg", "IMG_000002.jpg"), phone.photos().keys.map { it.substringAfterLast('/') })
        val notifications = phone.context.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).allNotifications.any {
            it.extras.getString(Notification.EXTRA_TITLE) == "Session finished"
        })

        val dir = File(phone.context.filesDir, "sessions/${record.id}")
        val json = JSONObject(File(dir, "session.json").readText())
        assertEquals("FINISHED", json.getString("status"))
        assertEquals(2, json.getInt("photosOk"))
        val rows = File(dir, "captures.csv").readLines()
        // A header row plus one row per photo, with the second photo on the third row.
        assertEquals(3, rows.size)
        assertTrue(rows[2], rows[2].startsWith("2,IMG_000002.jpg,ok,"))
    }

    @Test
    fun saveDngWritesTheRawStackToo() {
        val record = shoot(settings.copy(saveDng = true))
        val dng = photo(record, "IMG_000001.dng")
        // A DNG is a TIFF file, and "II*" starts a little-endian TIFF header.
        assertEquals("II*", String(dng, 0, 3, Charsets.US_ASCII))
        // The file must be larger than 16 bits for each of 160 × 120 pixels.
        assertTrue(dng.size > 160 * 120 * 2)
        // The JPEG is still published alongside the DNG.
        photo(record, "IMG_000001.jpg")
    }

    @Test
    fun maxAndMeanStackEachTheirOwnWay() {
        assertStripes(photo(shoot(settings.copy(stackMode = StackMode.MAX)), "IMG_000001.jpg"), StackMode.MAX)
        // The second session's photo is expected as IMG_000002.jpg, so numbering carries on from
        // the first session in the same test.
        assertStripes(photo(shoot(settings.copy(stackMode = StackMode.MEAN)), "IMG_000002.jpg"), StackMode.MEAN)
    }

    /** validate's problems reach the screen's errors, and nothing is shot. */
    @Test
    fun invalidSettingsAreRejected() {
        phone.context.startForegroundService(Intent(phone.context, ShootingService::class.java)
            .setAction(ShootingService.ACTION_START)
            .putExtra(ShootingService.EXTRA_SETTINGS, settings.copy(iso = 99_999, intervalSec = 0.0).toJson().toString()))
        phone.advance(2_000)
        // single fails unless exactly one error was reported.
        val error = SessionHub.state.value.errors.single()
        assertTrue(error, error.endsWith("Cannot start: ISO 99999 is outside this sensor's range 100–3200. Interval must be positive."))
        assertTrue(SessionHub.state.value.phase != Phase.SHOOTING && phone.photos().isEmpty())
    }
}
