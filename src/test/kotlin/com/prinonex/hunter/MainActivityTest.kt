package com.prinonex.hunter

import android.view.WindowManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import com.prinonex.hunter.service.ShootingService
import com.prinonex.hunter.session.Phase
import com.prinonex.hunter.session.Presets
import com.prinonex.hunter.session.SessionHub
import com.prinonex.hunter.session.ShootSettings
import com.prinonex.hunter.session.StackMode
import com.prinonex.hunter.stubs.Phone
import com.prinonex.hunter.ui.EmeraldPalette
import com.prinonex.hunter.ui.RedPalette
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * MainActivity and its main screen as the user meets them, on the stand-in phone: the service is
 * created first (Phone, order 0), so the activity's bind gets its controller. Compose's idling
 * runs only the main looper (moving the clock a frame or two); the phone delivers started intents
 * and runs the controller's threads, so [click] leaves an intent to inspect until the next [step]
 * or [until], which then let Compose catch up before the screen is checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val state get() = SessionHub.state.value

    /** Runs the phone [ms] ahead (the controller works on its own threads), then recomposes. */
    private fun step(ms: Long = 0) {
        phone.advance(ms)
        compose.waitForIdle()
    }

    /** Taps [text], scrolling the screen to it first if needed. */
    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        if (!node.isDisplayed()) node.performScrollTo()
        node.performClick()
        compose.waitForIdle()
    }

    private fun until(what: String, done: () -> Boolean) {
        phone.runUntil(what, done = done)
        compose.waitForIdle()
    }

    /** The colour the Text showing [text] is drawn in. */
    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        val node = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun opensWithSettingsAndLivePreview() {
        compose.onNodeWithText("Prinonex Meteor Hunter").assertExists()
        compose.onNodeWithText("EXPOSURE").assertExists()
        compose.onNodeWithText("10 s").assertExists()
        compose.onNodeWithText("ISO").assertExists()
        compose.onNodeWithText("800").assertExists()
        until("the live preview") { state.phase == Phase.PREVIEW && SessionHub.preview.value != null }
        compose.onNodeWithContentDescription("Live preview").assertExists()
        // Hidden (onStop), the activity unbinds and the controller closes the preview camera.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        step()
        assertEquals(Phase.IDLE, state.phase)
    }

    @Test
    fun presetChangesShownSettingsAndPlan() {
        until("the plan") { state.planDescription.isNotEmpty() }
        val plan = state.planDescription
        compose.onNodeWithText(plan).assertExists()
        assertEquals(EmeraldPalette.textDim, textColor("Lighten"))
        click("Meteor")
        step()
        val meteor = state.settings
        assertEquals(Presets.all.single { it.name == "Meteor" }.settings, meteor)
        compose.onNodeWithText("1600").assertExists()
        // The selected stack mode is drawn in full text colour, with its description below.
        assertEquals(EmeraldPalette.text, textColor("Lighten"))
        compose.onNodeWithText(StackMode.MAX.description).assertExists()
        assertNotEquals(plan, state.planDescription)
        compose.onNodeWithText(state.planDescription).assertExists()
        // An edit by hand (ISO, the second stepper, one down) is no longer any preset.
        compose.onAllNodesWithText("−")[1].performScrollTo().performClick()
        step()
        assertEquals(meteor.copy(iso = 800, presetName = "Custom"), state.settings)
        compose.onNodeWithText("800").assertExists()
    }

    @Test
    fun startSendsTheShownSettings() {
        click("Star Trails")
        step()
        val shown = state.settings
        assertEquals("Star Trails", shown.presetName)
        compose.onNodeWithText("400").assertExists()
        click("START")
        val intent = shadowOf(phone.context).peekNextStartedService()
        assertEquals(ShootingService.ACTION_START, intent.action)
        assertEquals(shown, ShootSettings.fromJson(JSONObject(intent.getStringExtra(ShootingService.EXTRA_SETTINGS)!!)))
        until("the session") { state.phase == Phase.SHOOTING }
        assertEquals(shown, state.record!!.settings)
        // While it runs the settings are frozen: the controls are disabled.
        compose.onNodeWithText("START").assertDoesNotExist()
        compose.onNodeWithText("Meteor").assertIsNotEnabled()
    }

    @Test
    fun pauseResumeAndStopAfterConfirmation() {
        click("START")
        until("the first photo") { (state.record?.photosOk ?: 0) >= 1 }
        compose.onNodeWithText("LAST PHOTO").assertExists()
        click("PAUSE")
        step()
        assertEquals(Phase.PAUSED, state.phase)
        click("RESUME")
        step()
        assertEquals(Phase.SHOOTING, state.phase)
        click("STOP")
        compose.onNodeWithText("Stop shooting?").assertExists()
        click("Keep shooting")
        assertNull(shadowOf(phone.context).peekNextStartedService())
        compose.onNodeWithText("Stop shooting?").assertDoesNotExist()
        step(1_000)
        assertEquals(Phase.SHOOTING, state.phase)
        click("STOP")
        click("Stop")
        assertEquals(ShootingService.ACTION_STOP, shadowOf(phone.context).peekNextStartedService().action)
        until("the summary") { state.summary != null }
        compose.onNodeWithText("Session summary").assertExists()
        click("Close")
        compose.onNodeWithText("Session summary").assertDoesNotExist()
        assertNull(state.summary)
    }

    @Test
    fun displayOptionsApplyAndPersist() {
        val title = "Prinonex Meteor Hunter"
        assertEquals(EmeraldPalette.accent, textColor(title))
        click("Night mode")
        assertEquals(RedPalette.accent, textColor(title))
        click("Keep screen on")
        val flags = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertNotEquals(0, flags())

        compose.activityRule.scenario.recreate()
        step()
        compose.onNodeWithText("Night mode").assertIsOn()
        assertEquals(RedPalette.accent, textColor(title))
        assertNotEquals(0, flags())
        click("Keep screen on")
        assertEquals(0, flags())

        click("Dark screen")
        compose.onNodeWithText(title).assertDoesNotExist()
        click("Dark screen off")
        compose.onNodeWithText(title).assertExists()
    }
}
