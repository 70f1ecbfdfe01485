package net.fenrelio.karlheinz

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.semantics.SemanticsProperties
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.stubs.b
import net.fenrelio.karlheinz.stubs.s
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // all tasks on one screen
class TasksTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    private val t1 = "Heizungswartung Graubach beauftragen"
    private val t2 = "Login-Fehler im Dashboard beheben"
    private val t3 = "Quartalsbericht lesen"
    private val t4 = "Zaun am Ziegengehege prüfen"

    /** Titles shown, top to bottom. */
    private fun shown() = listOf(t1, t2, t3, t4)
        .mapNotNull { t -> compose.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull()?.let { t to it.boundsInRoot.top } }
        .sortedBy { it.second }.map { it.first }

    private fun box(title: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(title)))
    private fun done(id: String) = StubBackend.read { tasks.first { it.s("id") == id }.b("done") }
    private fun isOn(title: String) = box(title).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On

    @Test fun openFirstByPriorityAndFilters() {
        compose.openTab("Aufgaben", t1)
        assertEquals(listOf(t2, t1, t4, t3), shown())
        compose.onNodeWithText("Offen").performClick()
        assertEquals(listOf(t2, t1, t4), shown())
        compose.onNodeWithText("Erledigt").performClick()
        assertEquals(listOf(t3), shown())
        compose.onNodeWithText("Alle").performClick()
        assertEquals(4, shown().size)
    }

    @Test fun tickDoneAndBackIsKept() {
        compose.openTab("Aufgaben", t1)
        box(t2).performClick()
        compose.waitUntil(5_000) { done("t2") == true }
        assertEquals(listOf(t1, t4, t2, t3), shown())
        box(t2).performClick()
        compose.waitUntil(5_000) { done("t2") == false }
        assertEquals(listOf(t2, t1, t4, t3), shown())
        compose.waitForConnectionsReleased()
    }

    @Test fun failedUpdateReverts() {
        compose.openTab("Aufgaben", t1)
        refuseTokens()
        box(t1).performClick()
        compose.waitUntil(5_000) { !isOn(t1) }
        assertEquals(false, done("t1"))
    }

    @Test fun syncAddsOpenJiraTickets() {
        compose.openTab("Aufgaben", t1)
        compose.onNodeWithContentDescription("Sync").performClick()
        compose.waitForText("Proxmox-Backup schlägt fehl")
        assertEquals(7, StubBackend.read { tasks.size })
    }
}
