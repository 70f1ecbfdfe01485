/*
 * Robolectric UI tests for the Graubach tab. They cover the display of plugs, power values, the
 * goat robot, cameras and rooms; switching a plug; saving a room's target temperature; goat
 * commands that follow its status; refreshing by itself after 31 seconds; and retrying a failed
 * rooms load. Because the screen scrolls, each check scrolls the list to a node through see before
 * acting on it. Backend state is read and changed through StubBackend.read.
 */
package net.fenrelio.karlheinz

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GraubachTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    /** Waits until the screen's list holds a node matching [m] and scrolls it into view. */
    private fun see(m: SemanticsMatcher) = compose.waitUntil(5_000) {
        // performScrollToNode throws while no scrollable node exists or no child matches yet.
        // runCatching turns that into false, so waitUntil keeps polling for up to 5 seconds.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }.isSuccess
    }
    private fun see(text: String) = see(hasText(text, substring = true))

    private fun open() {
        // The Graubach entry may itself sit in a scrollable container, so it is scrolled into view
        // before being clicked.
        see(hasContentDescription("Graubach"))
        compose.onNodeWithContentDescription("Graubach").performClick()
    }

    @Test fun showsPlugsPowerGoatCamerasAndRooms() {
        open()
        see("Teichpumpe")
        see("load_w")
        see("Status: DOCKED")
        see(hasContentDescription("Ziegenstall"))
        see("Werkstatt")
    }

    @Test fun tappingAPlugSwitchesIt() {
        open()
        see("Gewächshaus")
        compose.onNodeWithText("Gewächshaus").performClick()
        // Waits first for the stub to record the plug as on, then for the UI to show it as on.
        compose.waitUntil(5_000) { StubBackend.read { plug("Gewächshaus")!!.on } }
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Gewächshaus").assertIsOn() }.isSuccess }
        compose.waitForConnectionsReleased()
    }

    @Test fun savingARoomsTargetSetsIt() {
        open()
        see("Wohnzimmer")
        // Index 0 is the first Wärmer button, and the first Speichern button saves it; the stub
        // must end up with 21.5 for Wohnzimmer.
        compose.onAllNodesWithContentDescription("Wärmer")[0].performClick()
        compose.onAllNodesWithText("Speichern")[0].performClick()
        compose.waitUntil(5_000) { StubBackend.read { room("Wohnzimmer")!!.target } == 21.5 }
        see("Soll 21.5 °C")
        compose.waitForConnectionsReleased()
    }

    @Test fun goatCommandsFollowItsState() {
        open()
        see("▶ Start")
        compose.onNodeWithText("▶ Start").performClick()
        see("⏸ Pause")
        compose.onNodeWithText("⏸ Pause").performClick()
        see("▶ Fortsetzen")
        // After Start and then Pause, the stub reports the goat as PAUSED and the button offers to
        // resume.
        assertEquals("PAUSED", StubBackend.read { goat.status })
        compose.waitForConnectionsReleased()
    }

    @Test fun refreshesByItself() {
        open()
        see("Gewächshaus")
        // Changes the stub directly without the UI, so only a refresh can bring the new state onto
        // the screen.
        StubBackend.read { plug("Gewächshaus")!!.on = true }
        // Advances the main looper by 31 seconds, so a refresh scheduled within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Gewächshaus").assertIsOn() }.isSuccess }
    }

    @Test fun failedLoadOffersRetry() {
        // Makes the stub fail only the rooms route, which is enough for the screen to offer a
        // retry.
        StubBackend.read { failing += "/api/me/graubach/rooms" }
        open()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Erneut versuchen").fetchSemanticsNodes().isNotEmpty() }
        StubBackend.read { failing.clear() }
        compose.onNodeWithText("Erneut versuchen").performClick()
        see("Teichpumpe")
    }
}
