package net.fenrelio.karlheinz.ui.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.ADMIN_PASSWORD
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.waitForConnectionsReleased
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(ADMIN, ADMIN_PASSWORD)).around(compose)

    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(5_000, check)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps the action of the index-th user row: bernd (waiting for approval), then anna, karl. */
    private fun act(action: String, index: Int) =
        compose.onAllNodesWithContentDescription(action)[index].performScrollTo().performClick()

    @Before fun open() {
        compose.onNodeWithContentDescription("Admin").performClick()
        waitUntil { shown("bernd") && shown("Wartet auf Freigabe") }
    }

    @Test fun approveAndDeleteAfterConfirming() {
        act("Freigeben", 0)
        waitUntil { !shown("Wartet auf Freigabe") }
        assertTrue(StubBackend.read { users.getValue("bernd").approved })
        compose.waitForConnectionsReleased()
        act("Löschen", 0)
        compose.onNodeWithText("anna wird endgültig gelöscht.").assertExists()
        compose.onNodeWithText("Löschen").performClick()
        waitUntil { !shown(USER) }
        assertEquals(listOf("karl", "bernd"), StubBackend.read { users.keys.toList() })
    }

    @Test fun toggleRoleAndResetPassword() {
        act("Rolle wechseln", 1)
        waitUntil { compose.onAllNodesWithText("admin").fetchSemanticsNodes().size == 2 }
        assertEquals("admin", StubBackend.read { users.getValue(USER).role })
        act("Passwort zurücksetzen", 1)
        waitUntil { shown("Neues Passwort für anna: " + StubBackend.read { users.getValue(USER).password }) }
        val password = StubBackend.read { users.getValue(USER).password }
        assertTrue(runBlocking { ApiClient.login(USER, password) }.isSuccess)
    }

    @Test fun faceListDeleteAndRegister() {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Bild wählen"))
        waitUntil { shown("3 Aufnahmen") && shown("Karl") }
        compose.onAllNodesWithContentDescription("Person löschen")[1].performClick()
        waitUntil { !shown("Karl") }
        compose.onNodeWithText("Name").performTextInput("Clara")
        compose.onNodeWithText("Bild wählen").performClick()
        val image = File.createTempFile("clara", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitUntil { shown("Registriert") && shown("1 Aufnahmen") }
        assertEquals(mapOf("Anna" to 3, "Clara" to 1), StubBackend.read { faces.toMap() })
        compose.waitForConnectionsReleased()
    }
}
