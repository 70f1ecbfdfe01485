package net.fenrelio.karlheinz.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.ADMIN_PASSWORD
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.USER_PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private val TILES = listOf(
    "Sprache", "Chat", "Dashboard", "Aufgaben", "Recherche", "Revision", "Privat-Inbox", "Graubach",
    "Proxmox", "Wildlife", "Zugriffsanf.", "Admin", "System",
)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class HomeTest(user: String, password: String) {
    protected val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(user, password)).around(compose)

    protected fun tiles(): Int {
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Einstellungen").fetchSemanticsNodes().isNotEmpty() }
        return TILES.count { compose.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }
    }
}

class UserHomeTest : HomeTest(USER, USER_PASSWORD) {
    @Test fun userSeesEightTilesAndATileOpensItsTabAndTheBarLeadsBack() {
        assertEquals(8, tiles())
        compose.onNodeWithContentDescription("Sprache").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Einstellungen").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Tippe um zu sprechen").assertExists()
        compose.onNodeWithText("Start").performClick()
        assertEquals(8, tiles())
    }
}

class AdminHomeTest : HomeTest(ADMIN, ADMIN_PASSWORD) {
    @Test fun adminSeesThirteenTiles() {
        assertEquals(13, tiles())
    }
}
