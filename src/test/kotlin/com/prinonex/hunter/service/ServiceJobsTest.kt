package com.prinonex.hunter.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import com.prinonex.hunter.session.PauseReason
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * ShootingService's own jobs on the stand-in phone: the notification's buttons and titles, and
 * the watchdogs for charger, battery, heat, storage and camera. Sessions shoot 1 s photos every
 * 5 s with no planned end.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    @get:Rule
    val phone = Phone()

    private val hub get() = SessionHub.state.value
    private val photosOk get() = hub.record?.photosOk ?: 0
    private val notifications get() = shadowOf(phone.context.getSystemService(NotificationManager::class.java))

    /**
     * The shown notification titled [title], if any. Alerts replace each other under one id and the
     * shadow keeps no history, so a repost shows as a new object.
     */
    private fun posted(title: String): Notification? =
        notifications.allNotifications.lastOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** The ongoing progress notification's title, or null when none is shown. */
    private fun progressTitle(): String? = notifications.allNotifications
        .firstOrNull { it.flags and Notification.FLAG_ONGOING_EVENT != 0 }?.extras?.getString(Notification.EXTRA_TITLE)

    /** Starts a session as the app does and waits for its first photo. */
    private fun start() {
        phone.context.startForegroundService(Intent(phone.context, ShootingService::class.java)
            .setAction(ShootingService.ACTION_START)
            .putExtra(ShootingService.EXTRA_SETTINGS,
                ShootSettings(exposureSec = 1.0, intervalSec = 5.0, durationMin = 0).toJson().toString()))
        phone.runUntil("the first photo") { photosOk >= 1 }
    }

    private fun assertPaused(reason: PauseReason) {
        assertEquals(Phase.PAUSED, hub.phase)
        assertEquals(reason, hub.pauseReason)
    }

    @Test
    fun notificationButtonsPauseResumeAndStop() {
        start()
        assertEquals("Shooting · $photosOk photos", progressTitle())
        phone.clickNotificationAction("Pause")
        assertPaused(PauseReason.USER)
        val n = photosOk
        assertEquals("Paused · $n photos", progressTitle())
        phone.advance(30_000)
        assertEquals(n, photosOk)  // nothing shot while paused
        phone.clickNotificationAction("Resume")
        phone.runUntil("a photo after resuming") { photosOk > n }
        assertEquals("Shooting · $photosOk photos", progressTitle())
        phone.clickNotificationAction("Stop")
        // The progress notification gives way to the summary, which the hub holds too.
        assertNull(progressTitle())
        val record = hub.summary!!.record
        assertEquals("Stopped from notification", record.endReason)
        assertEquals("${record.photosOk} photos saved, 0 failed. Stopped from notification",
            posted("Session finished")!!.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun unpluggedChargerWarnsOncePerUnplugAndLowBatteryStops() {
        start()
        phone.setBattery(10, charging = true)  // low but charging: no stop
        assertEquals(Phase.SHOOTING, hub.phase)
        phone.setBattery(60, charging = false)
        val alert = posted("Charger disconnected")
        assertNotNull(alert)
        phone.setBattery(50, charging = false)  // the next reading posts nothing new
        assertSame(alert, posted("Charger disconnected"))
        // Plugged in and out again: a new warning.
        phone.setBattery(50, charging = true)
        phone.setBattery(40, charging = false)
        assertNotSame(alert, posted("Charger disconnected"))
        phone.setBattery(16, charging = false)
        assertEquals(Phase.SHOOTING, hub.phase)
        phone.setBattery(15, charging = false)
        assertEquals("Battery low (15%)", hub.summary?.record?.endReason)
        assertEquals(Phase.IDLE, hub.phase)
    }

    @Test
    fun heatPausesAndCoolingResumesButNeverAUserPause() {
        start()
        phone.setThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        assertPaused(PauseReason.THERMAL)
        assertEquals("Paused: phone too hot · $photosOk photos", progressTitle())
        assertNotNull(posted("Phone too hot: shooting paused"))
        phone.setThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        assertEquals(Phase.SHOOTING, hub.phase)
        assertNotNull(posted("Cooled down: shooting resumed"))
        // The battery's temperature: 45 °C pauses, 42 °C holds the pause, 39 °C resumes.
        phone.setBattery(80, temperatureC = 45f)
        assertPaused(PauseReason.THERMAL)
        phone.setBattery(80, temperatureC = 42f)
        assertPaused(PauseReason.THERMAL)
        val n = photosOk
        phone.setBattery(80, temperatureC = 39f)
        phone.runUntil("a photo after cooling") { photosOk > n }
        // A user's pause outlasts heat and cooling alike.
        phone.clickNotificationAction("Pause")
        phone.setThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        phone.setThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        phone.advance(30_000)
        assertPaused(PauseReason.USER)
    }

    @Test
    fun lowStorageWarnsOnceAndNearlyFullStopsKeepingPhotos() {
        start()
        phone.setFreeStorage(1L shl 30)
        phone.runUntil("the low-storage warning") { posted("Storage running low") != null }
        val warning = posted("Storage running low")
        phone.advance(12_000)  // two more checks: no new warning, still shooting
        assertSame(warning, posted("Storage running low"))
        assertEquals(Phase.SHOOTING, hub.phase)
        phone.setFreeStorage(400L shl 20)
        phone.runUntil("the session's end") { hub.summary != null }
        val record = hub.summary!!.record
        assertEquals("Storage almost full", record.endReason)
        assertNotNull(posted("Storage full"))
        assertEquals(0, record.photosFailed)
        assertEquals(record.photosOk, phone.photos().size)
    }

    @Test
    fun stalledCameraIsReopenedAndAPhotoRestartsTheBackoff() {
        start()
        phone.cameraStalled = true
        phone.runUntil("the stall") { hub.cameraStatus.startsWith("Camera lost") }
        assertEquals("Camera lost: reopening in 2 s (attempt 1/5)", hub.cameraStatus)
        val n = photosOk
        phone.cameraStalled = false
        phone.runUntil("a photo from the reopened camera") { photosOk > n }
        // The saved photo ended the run of failures: the next one is attempt 1 again.
        phone.failCamera()
        assertEquals("Camera lost: reopening in 2 s (attempt 1/5)", hub.cameraStatus)
        val m = photosOk
        phone.runUntil("a photo after the failure") { photosOk > m }
    }

    @Test
    fun failingCameraBacksOffThenPausesOnTheSixthFailure() {
        start()
        // The camera fails, then is gone: every reopen fails at once, 2, 5, 10, 20 and 30 s later.
        phone.cameraAvailable = false
        phone.failCamera()
        val failedAt = mutableListOf(SystemClock.uptimeMillis())
        for (attempt in 2..5) {
            phone.runUntil("failure $attempt") { hub.cameraStatus.endsWith("(attempt $attempt/5)") }
            failedAt += SystemClock.uptimeMillis()
        }
        phone.runUntil("the camera pause") { hub.phase == Phase.PAUSED }
        failedAt += SystemClock.uptimeMillis()
        assertEquals(listOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L), failedAt.zipWithNext { a, b -> b - a })
        assertPaused(PauseReason.CAMERA)
        assertNotNull(posted("Camera keeps failing"))
        val n = photosOk
        phone.cameraAvailable = true  // back: Resume retries
        phone.clickNotificationAction("Resume")
        phone.runUntil("a photo after resuming") { photosOk > n }
    }
}
