package net.fenrelio.karlheinz.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.runBlocking
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.ADMIN_PASSWORD
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import net.fenrelio.karlheinz.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WildlifeTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(ADMIN, ADMIN_PASSWORD)).around(compose)

    private fun offsets() = StubBackend.read { sightingOffsets.toList() }

    private fun open() {
        compose.onNodeWithContentDescription("Wildlife").performClick()
        // The newest sighting: Reh, garten-pi.
        compose.waitForText("garten-pi · 2025-06-10 05:40")
    }

    @Test fun firstPageThenRefreshStartsOver() {
        open()
        compose.onNodeWithText("Reh (91 %)").assertExists()
        // The refresh button has no label; it sits next to "Pi-Token".
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Pi-Token"))).performClick()
        compose.waitUntil(5_000) { offsets().size == 2 }
        assertEquals(listOf(0, 0), offsets())
        compose.waitForText("garten-pi · 2025-06-10 05:40")
    }

    @Test fun aSecondRefreshWhileLoadingKeepsOnePageAndItsOffset() {
        open()
        val refresh = compose.onNode(hasClickAction() and hasAnySibling(hasText("Pi-Token")))
        // The stand-in answers nothing while its lock is held, so the first refresh is still loading.
        StubBackend.read { refresh.performClick(); refresh.performClick() }
        compose.waitForText("garten-pi · 2025-06-10 05:40")
        // Index 20 is the list's end only when one page is shown; reaching it asks for the next.
        compose.waitUntil(5_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(20) }.isSuccess }
        compose.waitUntil(5_000) { 20 in offsets() }
    }

    @Test fun pagingToTheEndAsksByItemOffsetAndStopsAfterAShortPage() {
        open()
        // Each scroll fails until the page holding that index has arrived.
        for (last in listOf(19, 39, 44)) compose.waitUntil(5_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(last) }.isSuccess
        }
        // The oldest of the 45 sightings, 44 × 47 minutes before the newest.
        compose.waitForText("garten-pi · 2025-06-08 19:12")
        compose.waitForIdle()
        assertEquals(listOf(0, 20, 40), offsets())
    }

    @Test fun piTokenDialogShowsTheToken() {
        open()
        compose.onNodeWithText("Pi-Token").performClick()
        compose.waitForText(runBlocking { ApiClient.getWildlifePiToken(StubBackend.tokenFor(ADMIN)) }.getOrThrow())
    }

    @Test fun errorThenRetryLoads() {
        StubBackend.read { down += "/api/wildlife" }
        compose.onNodeWithContentDescription("Wildlife").performClick()
        compose.waitForText("HTTP 503")
        StubBackend.read { down.clear() }
        compose.onNodeWithText("Erneut laden").performClick()
        compose.waitForText("garten-pi · 2025-06-10 05:40")
    }
}
