package net.fenrelio.karlheinz.ui

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.USER_PASSWORD
import net.fenrelio.karlheinz.data.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    @Test fun workerPostsNewNotificationsSkipsOptedOutChannelsAndATapOpensItsTab() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("kh_notifications", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(NotificationChannels.prefKey(NotificationChannels.JIRA), false).commit()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Einstellungen").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Einstellungen").performClick()
            compose.onNodeWithText("Task Ausführen").performScrollTo().performClick()
            compose.waitUntil(10_000) { manager.allNotifications.isNotEmpty() }
        }
        // The seed holds a calendar reminder (tab dashboard) and a Jira blocker, whose channel is off.
        val posted = manager.allNotifications.single()
        assertEquals(NotificationChannels.CALENDAR, posted.channelId)
        assertNotNull(prefs.getString("last_check", null))

        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Daily Standup", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
