package net.fenrelio.karlheinz

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.stubs.StubBackend

/** Waits until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows [text]. */
fun ComposeTestRule.waitForGone(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits until the app's client has every connection back in its pool: a response left open keeps one in use. */
fun ComposeTestRule.waitForConnectionsReleased() = waitUntil(5_000) {
    ApiClient.http.connectionPool.run { idleConnectionCount() == connectionCount() }
}

/** Taps the home grid's tile [label] and waits for [text] on the opened tab. */
fun ComposeTestRule.openTab(label: String, text: String) {
    onNodeWithContentDescription(label).performClick()
    waitForText(text)
}

/** The stand-in answers every token with 401 until the returned function is called. */
fun refuseTokens(): () -> Unit {
    val saved = StubBackend.read { HashMap(tokens).also { tokens.clear() } }
    return { StubBackend.read { tokens.putAll(saved) } }
}
