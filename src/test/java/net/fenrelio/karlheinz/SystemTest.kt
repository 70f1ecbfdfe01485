package net.fenrelio.karlheinz

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(ADMIN, ADMIN_PASSWORD)).around(compose)

    /** Waits until the screen's list holds a node matching [m] and scrolls it into view. */
    private fun see(m: SemanticsMatcher) = compose.waitUntil(5_000) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }.isSuccess
    }
    private fun see(text: String) = see(hasText(text, substring = true))

    @Before fun open() {
        see(hasContentDescription("System"))
        compose.onNodeWithContentDescription("System").performClick()
    }

    @Test fun showsMetricsServicesAndChangelog() {
        see("(${Runtime.getRuntime().availableProcessors()} Kerne")
        see("wildlife-sync")
        see("Version 1.4.0")
    }

    @Test fun refreshShowsTheBackendsNewState() {
        see("wildlife-sync")
        StubBackend.read { services["nginx"] = "failed" }
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        see("failed")
    }

    @Test fun actionsRunOnlyWithTheRightPin() {
        see("Upgrade")
        compose.onNodeWithText("Upgrade").performClick()
        compose.onNodeWithText("8-stellige PIN").performTextInput("12345678")
        compose.onNodeWithText("OK").performClick()
        see("Falsche PIN")
        assertEquals(emptyList<String>(), StubBackend.read { systemActions.toList() })

        compose.onNodeWithText("8-stellige PIN").performTextReplacement("48151623")
        compose.onNodeWithText("OK").performClick()
        see("Upgrade gestartet")

        compose.onNodeWithText("Neu starten").performClick()
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Neu starten").performClick()
        compose.onNodeWithText("8-stellige PIN").performTextInput("48151623")
        compose.onNodeWithText("OK").performClick()
        see("Neustart eingeleitet")
        assertEquals(listOf("upgrade", "restart"), StubBackend.read { systemActions.map { it.substringBefore(":") } })
    }
}
