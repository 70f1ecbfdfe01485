package net.fenrelio.karlheinz.ui.voice

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlin.math.sin
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.USER_PASSWORD
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The microphone plays [toneSamples] of a 440 Hz tone (1.5 s by default), then silence, in real time. */
private class Microphone(val toneSamples: Int = 24_000) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var samples = 0
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInShorts * 1000L / 16000)
        for (i in 0 until sizeInShorts) {
            val t = samples++
            audioData[offsetInShorts + i] = if (t < toneSamples) (4000 * sin(2 * Math.PI * 440 * t / 16000)).toInt().toShort() else 0
        }
        return sizeInShorts
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VoiceTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(USER, USER_PASSWORD)).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the voice tab with [microphone] as the input and starts recording; returns what the player gets. */
    private fun record(microphone: Microphone): List<ByteArray> {
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> microphone }
        val played = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
        ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
            val cache = ApplicationProvider.getApplicationContext<Context>().cacheDir
            played += cache.listFiles()!!.single { DataSource.toDataSource(it.path) == source }.readBytes()
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sprache").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Sprache").performClick()
        compose.onNodeWithText("🎤").performClick() // records: the permission is already granted
        return played
    }

    /** The stand-in heard the whole take, the transcript is shown and the assistant's reply is spoken. */
    private fun assertTranscribedAndSpoken(microphone: Microphone, played: List<ByteArray>) {
        waitFor("⏹ Sprechen stoppen")
        // The stand-in heard what the microphone played: 16-bit samples behind a 44-byte WAV header.
        assertEquals(44 + 2 * microphone.samples, StubBackend.read { lastSttAudioSize })
        val transcript = StubBackend.read { lastSttTranscript }!!
        compose.onNodeWithText("\"$transcript\"").assertExists()

        // The player starts on the main looper; after other test classes the wait alone does not run it.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); played.isNotEmpty() }
        val spoken = StubBackend.read { lastTtsText }!!
        compose.onNodeWithText(spoken).assertExists()
        assertEquals("RIFF", String(played.single(), 0, 4))
        assertTrue(StubBackend.read { wsReceived }.any { it.toString().contains(transcript) })
    }

    @Test fun recordingGoesThroughSttAndTheAssistantAndTheReplyIsSpoken() {
        val microphone = Microphone()
        assertTranscribedAndSpoken(microphone, record(microphone))

        compose.onNodeWithText("⏹ Sprechen stoppen").performClick()
        waitFor("Tippe um zu sprechen")
    }

    @Test fun aTapEndsARecordingThatDoesNotFallSilent() {
        val microphone = Microphone(toneSamples = Int.MAX_VALUE)
        val played = record(microphone)
        compose.waitUntil(10_000) { microphone.samples >= 16_000 }
        compose.onNodeWithText("⏹").performClick() // "nochmal tippen = fertig"
        assertTranscribedAndSpoken(microphone, played)
    }
}
