package net.fenrelio.karlheinz

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import net.fenrelio.karlheinz.data.NotificationChannels
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)

    private fun logIn(user: String, password: String) {
        compose.onNodeWithText("Benutzername").performTextInput(user)
        compose.onNodeWithText("Passwort").performTextInput(password)
        compose.onNodeWithText("Anmelden").performClick()
        compose.waitForIdle()
    }

    @Test fun loginWithRightPasswordOpensHome() {
        logIn(USER, USER_PASSWORD)
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Einstellungen").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Sprache").assertExists()
    }

    @Test fun wrongPasswordShowsTheBackendsMessage() {
        logIn(USER, "falsch")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Benutzername oder Passwort falsch").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun startCreatesTheChannelsAndSchedulesTheWorker() {
        val manager = compose.activity.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationChannels.allChannels.toSet(), manager.notificationChannels.map { it.id }.toSet())
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("kh_notifications").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test fun emptyFieldIsNotSent() {
        compose.onNodeWithText("Benutzername").performTextInput(USER)
        compose.onNodeWithText("Anmelden").assertIsNotEnabled()
        assertEquals(emptyMap<String, String>(), StubBackend.read { tokens })
    }
}
