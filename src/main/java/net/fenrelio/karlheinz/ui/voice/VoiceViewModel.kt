/*
 * Runs a tap-to-talk loop: it records microphone audio, has an STT endpoint transcribe it, sends
 * the text to the assistant over a WebSocket, and speaks the reply through a TTS endpoint. init
 * must run first, and the first toggleRecording then opens the socket, whose Connected event
 * creates a session. Recording ends when voiceState leaves RECORDING or after sustained silence.
 * Streamed reply chunks build up in assistantText until StreamEnd starts speech. The
 * mutableStateOf fields hold Compose state for the screen, and most failures show a message and
 * fall back to IDLE after a delay.
 */
package net.fenrelio.karlheinz.ui.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenrelio.karlheinz.data.API_BASE
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.ChatWebSocket
import net.fenrelio.karlheinz.data.WsEvent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Used by both AudioRecord and the WAV header; with 16-bit mono samples this is 32000 bytes of
 * audio per second.
 */
private const val SAMPLE_RATE = 16000
private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
private const val SILENCE_THRESHOLD = 300   // RMS below this = silence
private const val SILENCE_MS = 1800L        // 1.8s silence → stop

class VoiceViewModel : ViewModel() {

    private val http = ApiClient.http

    // State
    val voiceState     = mutableStateOf(VoiceState.IDLE)
    val transcript     = mutableStateOf("")
    /**
     * Grows with each StreamChunk, and StreamEnd replaces it unless its text is blank; it is
     * cleared when recording starts and when text is sent.
     */
    val assistantText  = mutableStateOf("")
    val statusText     = mutableStateOf("Tippe um zu sprechen")
    val connected      = mutableStateOf(false)

    // WS
    private var socket: ChatWebSocket? = null
    /**
     * Set either by the HTTP result of createSession or by a SessionCreated event; while it is
     * null, no voice message is sent.
     */
    private var sessionId: String? = null
    private var token = ""

    // Audio
    private var recorder: AudioRecord? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the application context, so no Activity is kept; a non-null value also marks init as
     * done.
     */
    private var context: Context? = null
    private var recordJob: Job? = null
    private var toneGen: ToneGenerator? = null

    /**
     * Only the first call takes effect, so a later token is ignored. If the ToneGenerator cannot
     * be created, toneGen stays null and playBeep does nothing.
     */
    fun init(ctx: Context, tok: String) {
        if (context != null) return   // already initialized
        context = ctx.applicationContext
        token = tok
        try {
            toneGen = ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 70)
        } catch (_: Exception) {}
    }

    // Connect WS and react to its events
    private fun connectWs() {
        val ws = ChatWebSocket(token)
        socket = ws
        ws.connect()
        viewModelScope.launch {
            ws.events.collect { event ->
                when (event) {
                    is WsEvent.Connected -> {
                        connected.value = true
                        // Create a session for voice
                        if (sessionId == null) createSession()
                    }
                    is WsEvent.Disconnected -> { connected.value = false }
                    is WsEvent.StreamChunk -> {
                        assistantText.value += event.text
                    }
                    is WsEvent.StreamEnd -> {
                        // Example: chunks "Hal" and "lo" give "Hallo"; a blank final text keeps
                        // "Hallo", any other final text replaces it, and the result is then
                        // spoken.
                        assistantText.value = event.text.ifBlank { assistantText.value }
                        speakViaApi(assistantText.value)
                    }
                    is WsEvent.SessionCreated -> {
                        sessionId = event.sessionId
                    }
                    is WsEvent.ToolStart -> {
                        statusText.value = "🔧 ${event.label}"
                    }
                    is WsEvent.ToolDone -> {
                        statusText.value = "Karl-Heinz denkt…"
                    }
                    is WsEvent.Err -> {
                        statusText.value = "Fehler: ${event.message}"
                        // The error state shows for 3 s, then returns to IDLE with the default
                        // prompt.
                        voiceState.value = VoiceState.ERROR
                        viewModelScope.launch {
                            delay(3000); resetToIdle()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * On success the socket is told of the session through a new_session action; a null result or
     * an exception leaves sessionId unchanged and shows no message.
     */
    private fun createSession() {
        viewModelScope.launch {
            try {
                val s = ApiClient.createSession(token, "Voice")
                if (s != null) {
                    sessionId = s.id
                    socket?.sendAction("new_session", s.id, s.title)
                }
            } catch (_: Exception) {}
        }
    }

    // ── Main mic toggle ───────────────────────────────────────────────────────

    fun toggleRecording() {
        // The socket opens lazily on the first tap after init; taps during THINKING are ignored.
        if (socket == null && token.isNotEmpty()) connectWs()
        when (voiceState.value) {
            VoiceState.IDLE, VoiceState.ERROR -> startRecording()
            VoiceState.RECORDING              -> stopRecording(sendToBackend = true)
            VoiceState.SPEAKING               -> stopSpeaking()
            else -> {}
        }
    }

    fun startRecording() {
        // minBuf is in bytes: the recorder gets four times that as headroom, while the read buffer
        // holds minBuf/2 shorts, which is minBuf bytes.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING)

        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE, CHANNEL_IN, ENCODING,
            minBuf * 4
        )

        // A recorder that could not be set up reports another state; this ERROR has no reset
        // timer, but the next tap retries because ERROR is handled like IDLE.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            statusText.value = "Mikrofon nicht verfügbar"; voiceState.value = VoiceState.ERROR
            return
        }

        recorder = rec
        voiceState.value = VoiceState.RECORDING
        statusText.value = "Ich hör zu… (nochmal tippen = fertig)"
        assistantText.value = ""
        transcript.value = ""
        playBeep(start = true)

        val buffer = ShortArray(minBuf / 2)
        val rawAudio = ByteArrayOutputStream()
        val MIN_MS = 1000L            // minimum 1s before silence detection kicks in
        var recordedMs = 0L
        var silenceMs = 0L

        // The loop polls voiceState, so changing the state ends it; the blocking reads run on the
        // IO dispatcher, not the main thread.
        recordJob = viewModelScope.launch(Dispatchers.IO) {
            rec.startRecording()
            while (voiceState.value == VoiceState.RECORDING) {
                val read = rec.read(buffer, 0, buffer.size)
                if (read <= 0) continue

                // Store raw PCM
                val bytes = ByteArray(read * 2)
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    .let { buf -> for (i in 0 until read) buf.putShort(buffer[i]) }
                rawAudio.write(bytes)

                // Calculate RMS volume
                val rms = buffer.take(read).map { it.toDouble() * it }.average().let { sqrt(it).toInt() }
                // Integer division truncates: 640 samples give 40 ms, and 100 samples give 6 ms.
                val chunkMs = (read * 1000L / SAMPLE_RATE)
                recordedMs += chunkMs

                if (rms < SILENCE_THRESHOLD) {
                    silenceMs += chunkMs
                } else {
                    silenceMs = 0L
                }

                // After min duration, stop on silence
                if (recordedMs > MIN_MS && silenceMs >= SILENCE_MS) break
            }
            // Reached both after a silence break and after a state change, so on the send path
            // this job releases the recorder.
            rec.stop(); rec.release(); recorder = null
            val pcm = rawAudio.toByteArray()
            // 3200 bytes are 1600 samples, which is 100 ms at 16 kHz; shorter takes return to IDLE
            // without a request.
            if (pcm.size < 3200) {
                withContext(Dispatchers.Main) { resetToIdle() }
                return@launch
            }
            val wav = pcmToWav(pcm)
            withContext(Dispatchers.Main) {
                // A silence stop arrives here still in RECORDING, so THINKING is set here as well
                // as in stopRecording.
                voiceState.value = VoiceState.THINKING
                statusText.value = "Transkribiere…"
            }
            transcribeAndSend(wav)
        }
    }

    fun stopRecording(sendToBackend: Boolean = false) {
        // The state is set before anything else because it is the condition that ends the read
        // loop in startRecording. When sending, the recording job itself then stops and releases
        // the recorder, checks the length and transcribes.
        voiceState.value = if (sendToBackend) VoiceState.THINKING else VoiceState.IDLE
        // When discarding, the recorder is released and the job cancelled here instead of being
        // left to the job.
        if (!sendToBackend) {
            recorder?.stop(); recorder?.release(); recorder = null
            recordJob?.cancel()
            resetToIdle()
        }
    }

    // ── STT ───────────────────────────────────────────────────────────────────

    private suspend fun transcribeAndSend(wavBytes: ByteArray) = withContext(Dispatchers.IO) {
        try {
            // The WAV goes as the multipart part "audio" with the file name voice.wav; a missing
            // transcript field in the JSON reply counts as empty.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("audio", "voice.wav",
                    wavBytes.toRequestBody("audio/wav".toMediaType()))
                .build()
            val req = Request.Builder()
                .url("$API_BASE/api/voice/stt")
                .addHeader("Authorization", "Bearer $token")
                .post(body).build()
            val resp = http.newCall(req).execute()
            // A missing body or a non-JSON reply throws here and ends in the catch below as an STT
            // error.
            val json = JSONObject(resp.body?.string() ?: throw IllegalStateException("null body"))
            val transcript = json.optString("transcript", "").trim()

            withContext(Dispatchers.Main) {
                // An empty transcript returns to IDLE at once, without ERROR.
                if (transcript.isEmpty()) {
                    statusText.value = "Nichts verstanden — nochmal tippen"
                    voiceState.value = VoiceState.IDLE
                } else {
                    this@VoiceViewModel.transcript.value = transcript
                    sendToKarlHeinz(transcript)
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                statusText.value = "STT-Fehler: ${e.message}"
                voiceState.value = VoiceState.ERROR
                viewModelScope.launch { delay(3000); resetToIdle() }
            }
        }
    }

    // ── Send to Karl-Heinz via WS ─────────────────────────────────────────────

    private fun sendToKarlHeinz(text: String) {
        // Sending needs both a session id and a live connection; otherwise the text is dropped and
        // the screen resets after 2 s.
        val sid = sessionId
        if (sid == null || !connected.value) {
            statusText.value = "Keine Verbindung"
            viewModelScope.launch { delay(2000); resetToIdle() }
            return
        }
        voiceState.value = VoiceState.THINKING
        statusText.value = "Karl-Heinz denkt…"
        assistantText.value = ""
        socket?.sendVoice(text, sid)
    }

    // ── TTS via backend API ───────────────────────────────────────────────────

    private fun speakViaApi(text: String) {
        // Markdown is stripped so its symbols are not spoken; a reply that is empty after
        // stripping skips TTS and resets at once.
        val clean = stripMarkdown(text)
        if (clean.isBlank()) { resetToIdle(); return }
        voiceState.value = VoiceState.SPEAKING
        statusText.value = "Karl-Heinz spricht…"

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // JSONObject.quote adds the quotes and escapes the text, which keeps the body
                // valid JSON.
                val json = """{"text":${JSONObject.quote(clean)},"lang":"de-DE"}"""
                val req = Request.Builder()
                    .url("$API_BASE/api/tts")
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Content-Type", "application/json")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
                val resp = http.newCall(req).execute()
                val audioBytes = resp.body?.bytes() ?: return@launch

                // Write to temp file
                val tmpFile = File(context!!.cacheDir, "tts_${UUID.randomUUID()}.mp3")
                tmpFile.writeBytes(audioBytes)

                // Play via MediaPlayer on main thread
                withContext(Dispatchers.Main) {
                    mediaPlayer?.release()
                    mediaPlayer = MediaPlayer().apply {
                        setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        setDataSource(tmpFile.absolutePath)
                        prepare()
                        setOnCompletionListener {
                            tmpFile.delete()
                            viewModelScope.launch { delay(300); resetToIdle() }
                        }
                        start()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // A TTS failure leaves the state at SPEAKING rather than ERROR until the reset
                    // 2 s later.
                    statusText.value = "TTS-Fehler: ${e.message}"
                    viewModelScope.launch { delay(2000); resetToIdle() }
                }
            }
        }
    }

    fun stopSpeaking() {
        mediaPlayer?.stop(); mediaPlayer?.release(); mediaPlayer = null
        resetToIdle()
    }

    fun resetToIdle() {
        voiceState.value = VoiceState.IDLE
        statusText.value = "Tippe um zu sprechen"
    }

    private fun playBeep(start: Boolean) {
        try {
            if (start) toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            else        toneGen?.startTone(ToneGenerator.TONE_PROP_NACK, 80)
        } catch (_: Exception) {}
    }

    /**
     * Order matters: fenced code is removed before inline code so triple backticks are not split,
     * and bold before italic so **a** becomes a, not *a*. Links keep only their text, and list
     * markers are dropped only at line starts.
     */
    private fun stripMarkdown(text: String) = text
        .replace(Regex("```[\\s\\S]*?```"), "")
        .replace(Regex("`[^`]+`"), "")
        .replace(Regex("#{1,6}\\s"), "")
        .replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1")
        .replace(Regex("\\*([^*]+)\\*"), "$1")
        .replace(Regex("\\[([^]]+)]\\([^)]+\\)"), "$1")
        .replace(Regex("^\\s*[-*+]\\s", RegexOption.MULTILINE), "")
        .trim()

    /**
     * Prepends the 44-byte WAV header for 16-bit mono PCM: byteRate is 16000*1*16/8 = 32000 and
     * blockAlign is 2. The RIFF size is 36 plus the data length, counting everything after its own
     * 8 bytes.
     */
    private fun pcmToWav(pcm: ByteArray): ByteArray {
        val channels = 1
        val bitsPerSample = 16
        val byteRate = SAMPLE_RATE * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val out = ByteArrayOutputStream()
        val w = java.io.DataOutputStream(out)

        // Header numbers are written byte by byte in little-endian order, since the writeInt of
        // DataOutputStream is big-endian.
        fun LE32(v: Int) { w.write(v and 0xFF); w.write((v shr 8) and 0xFF)
            w.write((v shr 16) and 0xFF); w.write((v shr 24) and 0xFF) }
        fun LE16(v: Int) { w.write(v and 0xFF); w.write((v shr 8) and 0xFF) }

        w.writeBytes("RIFF"); LE32(36 + pcm.size); w.writeBytes("WAVE")
        w.writeBytes("fmt "); LE32(16); LE16(1); LE16(channels)
        LE32(SAMPLE_RATE); LE32(byteRate); LE16(blockAlign); LE16(bitsPerSample)
        w.writeBytes("data"); LE32(pcm.size); w.write(pcm)
        return out.toByteArray()
    }

    override fun onCleared() {
        // These release the recorder, the player, the tone generator and the socket, which are held
        // outside any coroutine.
        recorder?.release(); mediaPlayer?.release(); toneGen?.release(); socket?.disconnect()
        recordJob?.cancel()
        super.onCleared()
    }
}
