/*
 * Robolectric UI tests for the Chat tab that run MainActivity against the in-process StubBackend.
 * They cover streamed replies with a tool label, creating, switching and deleting sessions, a race
 * between two history loads, file attachments, Markdown rendering and copying, and reconnecting
 * after a dropped socket. Each test waits on visible text through has and waitFor, and then checks
 * what the stub backend recorded through StubBackend.read.
 */
package net.fenrelio.karlheinz

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import java.time.Duration
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * StandIn is the outer rule, so it starts before the compose rule launches MainActivity and
     * finishes after the activity is closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    /**
     * Matches substrings in the merged semantics tree. It fetches nodes without asserting, so no
     * match returns false instead of failing.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws once the time runs out, which fails the test with a timeout.
     */
    private fun waitFor(text: String, ms: Long = 5_000) = compose.waitUntil(ms) { has(text) }

    /** Opens the tab and waits for the seeded session's history. */
    private fun openChat() {
        compose.onNodeWithContentDescription("Chat").performClick()
        // "Brot, Käse und Äpfel" is the history of the seeded Einkaufsliste session, and
        // "Verbunden" shows that the chat socket is up.
        waitFor("Brot, Käse und Äpfel")
        compose.waitUntil(5_000) { has("Verbunden") }
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Senden").performClick()
    }

    @Test fun replyStreamsInWithToolLabelAndEnds() {
        openChat()
        compose.onNodeWithText("Einkaufsliste").assertExists()
        // A 150 ms delay per streamed piece keeps the short-lived tool label and the typing hint
        // on screen long enough to be seen. The finally block resets it even if a wait times out.
        StubBackend.streamDelayMs = 150
        try {
            send("suche Heizung")
            waitFor("Suche: heizung")
            waitFor("schreibt…")
            compose.waitUntil(10_000) { !has("schreibt…") }
        } finally {
            StubBackend.streamDelayMs = 0
        }
        assertTrue(has("Die Suche nach „heizung“ ergab"))
        // After the stream ends, the answer text stays and the tool label "Suche: heizung" is
        // gone.
        assertFalse(has("Suche: heizung"))
        val sid = StubBackend.read { sessions.values.single { it.title == "Einkaufsliste" }.id }
        // The last socket frame with a "message" key must carry the Einkaufsliste session id. The
        // trim strips the quotes a JSON string value keeps in toString.
        assertEquals(sid, StubBackend.read { wsReceived.last { it.containsKey("message") }["session_id"].toString().trim('"') })
    }

    @Test fun sessionsAreCreatedSwitchedAndDeleted() {
        openChat()
        compose.onNodeWithContentDescription("Neues Gespräch").performClick()
        waitFor("Noch keine Nachrichten")
        // Two sessions: the seeded one plus the one just created.
        assertEquals(2, StubBackend.read { sessions.values.count { it.owner == USER } })

        compose.onNodeWithContentDescription("Gespräche").performClick()
        compose.onNodeWithText("Einkaufsliste", useUnmergedTree = true).performClick()
        waitFor("Brot, Käse und Äpfel")

        compose.onNodeWithContentDescription("Gespräche").performClick()
        // Index 1 is the Einkaufsliste row, since afterwards only "Neues Gespräch" remains, and
        // the view falls back to that empty session.
        compose.onAllNodesWithContentDescription("Löschen")[1].performClick()
        waitFor("Noch keine Nachrichten")
        assertEquals(listOf("Neues Gespräch"), StubBackend.read { sessions.values.filter { it.owner == USER }.map { it.title } })
    }

    @Test fun aSecondSwitchBeforeTheFirstHistoryArrivesShowsOnlyItsOwn() {
        // Seeds a newer session that the chat opens on, as the wait two lines below shows.
        StubBackend.read { newSession(USER, "Wetter").messages += "user" to "Regnet es morgen?" }
        compose.onNodeWithContentDescription("Chat").performClick()
        waitFor("Regnet es morgen?")
        // The stand-in answers nothing while its lock is held, so both history loads are pending.
        StubBackend.read {
            for (title in listOf("Einkaufsliste", "Wetter")) {
                compose.onNodeWithContentDescription("Gespräche").performClick()
                compose.onNodeWithText(title, useUnmergedTree = true).performClick()
            }
        }
        // Waits until OkHttp has no running call whose path ends in /history, meaning both history
        // loads have finished.
        compose.waitUntil(5_000) { ApiClient.http.dispatcher.runningCalls().none { it.request().url.encodedPath.endsWith("/history") } }
        compose.waitForIdle()
        // The Einkaufsliste history arrives for a switch that is no longer current and must not be
        // shown.
        assertFalse(has("Brot, Käse und Äpfel"))
        waitFor("Regnet es morgen?")
    }

    @Test fun pickedFileIsSentWithNameTypeAndData() {
        val uri = Uri.parse("content://test.files/notiz.txt")
        // Registers Files under the test.files authority, so the name and type queries for the Uri
        // reach it.
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        // These are the bytes opened for the Uri. "Hallo Welt!" is 11 bytes in UTF-8, which is the
        // size checked below.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, "Hallo Welt!".byteInputStream())
        openChat()
        compose.onNodeWithContentDescription("Anhängen").performClick()
        val shadow = shadowOf(compose.activity)
        // Answers the picker intent that the attach button started with RESULT_OK and the Uri, as
        // the system picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("notiz.txt")
        send("Lies das")
        waitFor("Anhänge: notiz.txt (text/plain, 11 Bytes")
        val att = StubBackend.read { attachments.single() }
        assertEquals(listOf("notiz.txt", "text/plain", "Hallo Welt!"), listOf(att.name, att.type, att.data.decodeToString()))
    }

    @Test fun markdownReplyIsFormattedAndCopiedRaw() {
        openChat()
        send("Bitte eine Zusammenfassung als Liste")
        waitFor("Längstes Wort: Zusammenfassung")
        compose.onNodeWithText("Zusammenfassung").assertExists()
        assertFalse(has("**") || has("## "))
        // Reads the AnnotatedString of the list item. The single span covering exactly "Wörter:"
        // must be bold, which shows the ** markers were turned into a style.
        val item = compose.onNodeWithText("Wörter: 5").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        assertEquals(FontWeight.Bold, item.spanStyles.single { item.text.substring(it.start, it.end) == "Wörter:" }.item.fontWeight)

        // Takes the last Copy button, which belongs to the newest reply, and scrolls it into view
        // before clicking.
        compose.onAllNodesWithContentDescription("Kopieren").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The clipboard holds the raw Markdown, not the formatted text.
        assertTrue(clip.startsWith("## Zusammenfassung\n\n- **Wörter:** 5"))
    }

    @Test fun droppedConnectionReconnects() {
        openChat()
        StubBackend.dropChatConnections()
        waitFor("Getrennt – verbinde neu…")
        // Advances the paused main looper by 3 seconds so work scheduled in that window, such as
        // the reconnect, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitUntil(10_000) { has("Verbunden") }
        send("Noch da?")
        waitFor("Es ist eine Frage.")
    }

    /** Names a picked file after the Uri's last segment, typed text/plain (its bytes are registered with the resolver). */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        /**
         * Returns a one-row cursor with only DISPLAY_NAME and ignores the projection and filters;
         * for the test Uri the name is "notiz.txt".
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Writes are not supported: insert returns null, and update and delete report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
