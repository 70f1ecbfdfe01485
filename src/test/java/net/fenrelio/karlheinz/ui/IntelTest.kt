package net.fenrelio.karlheinz.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.USER_PASSWORD
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // room for every result card and every VM
class IntelTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    private fun search(query: String) {
        compose.onNodeWithText("Suchbegriff").performTextReplacement(query)
        compose.onNodeWithContentDescription("Suchen").performClick()
    }

    private fun open() {
        compose.onNodeWithContentDescription("Recherche").performClick()
        compose.waitForIdle()
    }

    @Test fun searchWithTwoSourcesThenBlankQuerySendsNothing() {
        open()
        compose.onNodeWithText("abuseipdb").performClick()
        search("proxmox")
        compose.waitForText("Proxmox 9 veröffentlicht", substring = true)
        compose.onNodeWithText("von vmfan · Score 188", substring = true).assertExists()
        compose.onNodeWithText("203.0.113.7").assertDoesNotExist()
        // A request would clear the results at once (loading) and the stand-in would answer 422.
        search("   ")
        compose.waitForIdle()
        compose.onNodeWithText("Proxmox 9 veröffentlicht").assertExists()
    }

    @Test fun unknownSourceAndFailedSearchShowTheirErrors() {
        StubBackend.read { intel.remove("nvd") }
        open()
        search("kotlin")
        compose.waitForText("Unbekannte Quelle: nvd", substring = true)
        compose.onNodeWithText("Show HN: Ein Kotlin-Server in 100 Zeilen").assertExists()
        StubBackend.read { down += "/api/intel" }
        search("kotlin")
        compose.waitForText("HTTP 503", substring = true)
    }
}
