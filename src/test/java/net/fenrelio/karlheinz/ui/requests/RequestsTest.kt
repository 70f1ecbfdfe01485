package net.fenrelio.karlheinz.ui.requests

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.ADMIN_PASSWORD
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.stubs.s
import net.fenrelio.karlheinz.stubs.with
import org.junit.Assert.assertEquals
import net.fenrelio.karlheinz.waitForConnectionsReleased
import net.fenrelio.karlheinz.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(ADMIN, ADMIN_PASSWORD)).around(compose)

    private fun open() {
        compose.onNodeWithContentDescription("Zugriffsanf.").performClick()
        compose.waitForText("Clara Brandt")
    }

    /** Taps the card's button of the index-th pending request, types a note and confirms in the dialog. */
    private fun decide(button: String, index: Int, note: String) {
        compose.onAllNodesWithText(button)[index].performScrollTo().performClick()
        compose.onNodeWithText("Notiz (optional)").performTextInput(note)
        compose.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
    }

    private fun request(id: Int) = StubBackend.read { requests.first { it.s("id") == "$id" } }

    @Test fun listDenyAndApproveWithNote() {
        open()
        compose.onNodeWithText("Tom Meier").assertExists()
        decide("Ablehnen", 1, "Kein Bedarf")
        compose.waitForText("Abgelehnt")
        assertEquals("denied" to "Kein Bedarf", request(2).let { it.s("status") to it.s("note") })
        decide("Freigeben", 0, "Willkommen")
        compose.waitForText("Freigegeben")
        assertEquals("approved" to "Willkommen", request(1).let { it.s("status") to it.s("note") })
        compose.waitForConnectionsReleased()
    }

    @Test fun alreadyDecidedShowsTheBackendsDetail() {
        open()
        StubBackend.read { requests[0] = requests[0].with("status" to "denied") }
        decide("Freigeben", 0, "")
        compose.waitForText("Fehler: Anfrage wurde bereits entschieden (denied)")
        assertEquals("denied", request(1).s("status"))
    }

    @Test fun emptyList() {
        StubBackend.read { requests.clear() }
        compose.onNodeWithContentDescription("Zugriffsanf.").performClick()
        compose.waitForText("Keine Zugangsanfragen")
    }

    @Test fun errorThenRetry() {
        val tokens = StubBackend.read { tokens.toMap().also { tokens.clear() } }
        compose.onNodeWithContentDescription("Zugriffsanf.").performClick()
        compose.waitForText("HTTP 401")
        StubBackend.read { this.tokens.putAll(tokens) }
        compose.onNodeWithText("Erneut laden").performClick()
        compose.waitForText("Clara Brandt")
    }
}
