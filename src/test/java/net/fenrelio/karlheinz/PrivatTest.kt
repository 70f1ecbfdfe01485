/*
 * Robolectric UI tests for the private inbox against StubBackend, on a 1000dp tall screen. They
 * check that unread mails are bold and read mails are not. They check archiving from the detail
 * view and from a row's button, comparing the stub's archived uids. They also check that an HTTP
 * 401 error offers a reload that, once tokens are accepted again, shows the empty inbox.
 */
package net.fenrelio.karlheinz

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.stubs.s
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // the whole inbox on one screen
class PrivatTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    /**
     * Asks the text node for its layout through the GetTextLayoutResult semantics action and
     * returns the font weight it was laid out with. The unmerged tree is used so the exact text
     * node is found.
     */
    private fun weight(text: String): FontWeight? {
        val layout = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout[0].layoutInput.style.fontWeight
    }
    /**
     * The uids of the mails the stub has archived, in archive order.
     */
    private fun archived() = StubBackend.read { archivedMails.map { it.s("uid") } }

    @Test fun unreadBoldAndArchiveFromTheDetail() {
        compose.openTab("Privat-Inbox", "Mietvertrag Scheune")
        // "Mietvertrag Scheune" is unread and therefore bold, while "Stromabrechnung 2024" is read
        // and therefore normal weight.
        assertEquals(listOf(FontWeight.Bold, FontWeight.Normal), listOf(weight("Mietvertrag Scheune"), weight("Stromabrechnung 2024")))
        compose.onNodeWithText("Mietvertrag Scheune").performClick()
        compose.waitForText("Die Schlüsselübergabe wäre am Freitag.", substring = true)
        compose.onNodeWithText("Archivieren").performClick()
        compose.waitForGone("Mietvertrag Scheune")
        // Uid 502 is the mail opened and archived from the detail view.
        assertEquals(listOf("502"), archived())
    }

    @Test fun archiveFromTheRow() {
        compose.openTab("Privat-Inbox", "Ihre Paketzustellung")
        // Index 0 is the first row's archive button, which archives uid 501, "Ihre
        // Paketzustellung".
        compose.onAllNodesWithContentDescription("Archivieren")[0].performClick()
        compose.waitForGone("Ihre Paketzustellung")
        assertEquals(listOf("501"), archived())
        compose.waitForConnectionsReleased()
    }

    @Test fun errorWithRetryThenEmptyInbox() {
        val restore = refuseTokens()
        // With tokens refused, opening the tab shows the HTTP 401 error instead of mail.
        compose.openTab("Privat-Inbox", "HTTP 401")
        restore()
        // Empties the stub's mailbox so the reload shows the empty-inbox text.
        StubBackend.read { mails.clear() }
        compose.onNodeWithText("Neu laden").performClick()
        compose.waitForText("Posteingang leer")
    }
}
