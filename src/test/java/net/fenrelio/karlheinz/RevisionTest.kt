package net.fenrelio.karlheinz

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
@Config(qualifiers = "h1000dp") // all proposals on one screen
class RevisionTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    private fun reviews() = compose.onAllNodesWithText("Prüfen").fetchSemanticsNodes().size
    private fun decide(decision: String, comment: String) {
        compose.onAllNodesWithText("Prüfen")[0].performClick()
        compose.onNodeWithText("Kommentar (optional)").performTextInput(comment)
        compose.onNodeWithText(decision).performClick()
    }

    @Test fun approveAndRejectWithCommentEndTheReview() {
        compose.openTab("Revision", "Caching für Dashboard einführen")
        assertEquals(2, reviews())
        decide("Genehmigen", "passt")
        compose.waitUntil(5_000) { reviews() == 1 }
        decide("Ablehnen", "zu teuer")
        compose.waitUntil(5_000) { reviews() == 0 }
        assertEquals(listOf("approved:passt", "rejected:zu teuer", "approved:null", "rejected:null"),
            StubBackend.read { proposals.map { "${it.s("status")}:${it.s("comment")}" } })
        assertEquals(2, compose.onAllNodesWithText("approved").fetchSemanticsNodes().size)
        compose.waitForConnectionsReleased()
    }

    @Test fun spinnerWhileDeciding() {
        compose.openTab("Revision", "Caching für Dashboard einführen")
        StubBackend.read { // the stand-in answers once this block ends
            decide("Genehmigen", "")
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
            assertEquals(1, reviews())
        }
        compose.waitUntil(5_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun errorWithRetryThenEmptyList() {
        val restore = refuseTokens()
        compose.openTab("Revision", "HTTP 401")
        restore()
        StubBackend.read { proposals.clear() }
        compose.onNodeWithText("Erneut laden").performClick()
        compose.waitForText("Keine offenen Revisionen")
    }
}
