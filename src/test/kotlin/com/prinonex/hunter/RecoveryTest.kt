/*
 * Saves an unfinished record through SessionRepository, then launches MainActivity and answers the
 * recovery dialog with Compose clicks. Each test checks the outcome in the hub's summary, the
 * stored record and the phone's saved photos. The phone rule is ordered before the Compose rule
 * and is told not to create the service. Every test begins from the dialog that interrupt has
 * already checked.
 */
package com.prinonex.hunter

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.SessionRepository
import com.prinonex.hunter.session.SessionStatus
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.UiState
import com.prinonex.hunter.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * A session record left ACTIVE by a killed process (4 photos saved, the 5th next), found by
 * MainActivity at launch before ShootingService exists, and the "Session interrupted" dialog's two
 * answers.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecoveryTest {
    @get:Rule(order = 0)
    val phone = Phone(createService = false)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Lazy, so phone.context is read only once the rules have run.
     */
    private val repo by lazy { SessionRepository(phone.context) }

    /** 1 s at ISO 800, one photo short of its limit of 5. */
    private val interrupted by lazy {
        // nextIndex 5 with photosOk 4: one photo remains before maxPhotos ends the session.
        repo.newRecord(ShootSettings(exposureSec = 1.0, intervalSec = 2.0, maxPhotos = 5)).copy(nextIndex = 5, photosOk = 4)
    }

    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun interrupt() {
        // Saved before launch, since the activity looks for the record as it starts.
        repo.save(interrupted)
        screen = phone.launch(MainActivity::class.java)
        compose.onNodeWithText("Session interrupted").assertExists()
        compose.onNodeWithText("4 photos saved, 0 failed", substring = true).assertExists()
    }

    @Test
    fun resumeContinuesTheRecordAndItsNumbering() {
        compose.onNodeWithText("RESUME").performClick()
        // Resuming shoots the last photo, and reaching maxPhotos ends the session with a summary.
        phone.runUntil("the session summary") { SessionHub.state.value.summary != null }
        val record = SessionHub.state.value.summary!!.record
        assertEquals(interrupted.id, record.id)
        assertEquals(5, record.photosOk)
        assertEquals(6, record.nextIndex)
        // A single photo, numbered 5 in the record's own date folder, so numbering continued
        // rather than restarting.
        assertEquals(listOf("Pictures/PrinonexMeteorHunter/${interrupted.folderDate}/IMG_000005.jpg"), phone.photos().keys.toList())
    }

    @Test
    fun finishClosesTheRecordAndTheNextLaunchAsksNothing() {
        compose.onNodeWithText("Finish").performClick()
        compose.onNodeWithText("Session interrupted").assertDoesNotExist()
        val record = repo.current()!!
        assertEquals(SessionStatus.FINISHED, record.status)
        assertEquals("Finished after an interruption", record.endReason)
        assertTrue(record.endedAtMs > 0)
        // Finishing stores the end without taking any photo.
        assertTrue(phone.photos().isEmpty())

        screen.pause().stop().destroy()
        // With the activity destroyed and the hub reset, only the stored FINISHED record remains,
        // and it must raise no dialog.
        SessionHub.state.value = UiState() // a new process
        phone.launch(MainActivity::class.java)
        compose.onNodeWithText("Session interrupted").assertDoesNotExist()
        assertEquals(null, SessionHub.state.value.recovery)
    }
}
