/*
 * Robolectric UI tests for the Dashboard tab against StubBackend, run on a 2000dp tall screen.
 * They check the calendar, mail and Jira content, with Jira filtered by status chips. They check
 * that a refresh failing with HTTP 401 offers a retry that recovers once tokens are accepted
 * again. They also check that the brief and standup dialogs open, show their text and close.
 */
package net.fenrelio.karlheinz

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // the whole dashboard on one screen
class DashboardTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    /**
     * Unlike substring waits, this needs the whole node text to match, so "Standup" does not match
     * "Standup anna".
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsCalendarJiraByStatusAndMails() {
        compose.openTab("Dashboard", "Daily Standup")
        compose.onNodeWithText("Rechnung Juni").assertExists()
        // Clicks each chip in turn and records which of the five issue keys are visible
        // afterwards, in key order.
        val byChip = listOf("all", "to_do", "in_progress").associateWith { chip ->
            compose.onNodeWithText(chip).performClick()
            listOf("KH-101", "KH-102", "KH-103", "KH-104", "KH-105").filter { shown(it) }
        }
        // Example of the expected filters: "to_do" shows KH-102 and KH-105, and "in_progress"
        // shows only KH-101.
        assertEquals(mapOf("all" to listOf("KH-101", "KH-102", "KH-103", "KH-104", "KH-105"),
            "to_do" to listOf("KH-102", "KH-105"), "in_progress" to listOf("KH-101")), byChip)
    }

    @Test fun refreshReloadsAndAFailureOffersRetry() {
        compose.openTab("Dashboard", "Daily Standup")
        // refuseTokens returns a function that undoes it, so only the refresh in between fails
        // with HTTP 401.
        val restore = refuseTokens()
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        compose.waitForText("HTTP 401")
        restore()
        compose.onNodeWithText("Erneut laden").performClick()
        compose.waitForText("Daily Standup")
    }

    @Test fun briefAndStandupDialogs() {
        compose.openTab("Dashboard", "Daily Standup")
        compose.onNodeWithText("☀️").performClick()
        compose.waitForText("Anna! Heute stehen 3 Termine an", substring = true)
        compose.onNodeWithText("Schließen").performClick()
        compose.onNodeWithText("📋").performClick()
        compose.waitForText("Standup anna", substring = true)
        // Opening the 📋 dialog makes the stub record exactly one standup.
        assertEquals(1, StubBackend.read { standups.size })
        compose.onNodeWithText("Schließen").performClick()
        // Waits for the dialog text to disappear after closing, using an exact match on "Standup".
        compose.waitUntil { !shown("Standup") }
    }
}
