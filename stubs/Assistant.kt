// Assistant stand-in: plays the chat assistant (WebSocket /ws/chat with streamed replies and a search tool step), speech-to-text and text-to-speech, each answer computed from what it received.
package net.fenrelio.karlheinz.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal fun assistantRoutes() = routes {
    // Token comes as ?token=...; the generic auth check accepts it there.
    get("/ws/chat") { MockResponse().withWebSocketUpgrade(ChatListener(me.username)) }

    post("/api/voice/stt") {
        val parts = multipart()
        val audio = parts["audio"]?.data ?: parts.values.firstOrNull { it.filename != null }?.data ?: if (parts.isEmpty()) bytes else ByteArray(0)
        if (audio.isEmpty()) return@post fail(422, "Keine Audiodaten erhalten")
        val (rate, samples) = decodeAudio(audio)
        val dur = samples.size / rate.toDouble()
        val rms = if (samples.isEmpty()) 0.0 else sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        val crossings = (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) }
        val pitch = if (dur > 0) Math.round(crossings / 2.0 / dur / 10) * 10 else 0L
        val loud = when { rms < 30 -> "Stille"; rms < 500 -> "sehr leise"; rms < 3000 -> "leise"; rms < 10000 -> "mittellaut"; else -> "laut" }
        val transcript = if (samples.isEmpty()) "" else
            "Aufnahme ${String.format(Locale.GERMANY, "%.1f", dur)} Sekunden, $loud" + if (rms >= 30 && pitch > 0) ", Tonhöhe etwa $pitch Hertz" else ""
        state.sttCalls++
        state.lastSttAudioSize = audio.size
        state.lastSttTranscript = transcript
        ok("transcript" to transcript, "duration_s" to r2(dur), "rms" to r2(rms), "pitch_hz" to pitch, "sample_rate" to rate, "language" to "de")
    }

    post("/api/tts") {
        val text = str("text")?.trim().orEmpty()
        if (text.isEmpty()) return@post fail(422, "Kein Text zum Sprechen")
        state.lastTtsText = text
        binary(wav(synthesize(text.take(4000)), 16000), "audio/wav")
    }

    post("/api/self-improve", Access.ADMIN) {
        val id = state.nextId("job")
        state.selfImproveRuns += "$id:${me.username}:${iso(now())}"
        ok("started" to true, "job_id" to id, "requested_by" to me.username, "runs" to state.selfImproveRuns.size)
    }
}

/** One chat connection of [username]; each received frame is answered with computed events. */
internal class ChatListener(private val username: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) { StubBackend.chatSockets += webSocket }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val events = synchronized(StubBackend.lock) { StubBackend.state.chatTurn(username, text) }
        for (e in events) {
            // The tool step takes as long as five streamed frames.
            if (StubBackend.streamDelayMs > 0 && e.s("type") == "delta") Thread.sleep(StubBackend.streamDelayMs)
            if (StubBackend.streamDelayMs > 0 && e.s("type") == "tool_done") Thread.sleep(5 * StubBackend.streamDelayMs)
            webSocket.send(e.toString())
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        StubBackend.chatSockets -= webSocket
        webSocket.close(1000, null)
    }
}

private fun err(message: String) = obj("type" to "error", "message" to message)
private fun created(s: ChatSessionData) = obj("type" to "session_created", "session" to obj("id" to s.id, "title" to s.title), "session_id" to s.id)

/** Handles one WebSocket frame: an action (new_session, load_session) or a message, possibly with files. */
internal fun StubState.chatTurn(user: String, raw: String): List<JsonObject> {
    val msg = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return listOf(err("Ungültige Nachricht (kein JSON-Objekt)"))
    wsReceived += msg
    val sid = msg.s("session_id")
    val own = sid?.let { sessions[it] }?.takeIf { it.owner == user }
    when (val action = msg.s("action")) {
        null -> {}
        "new_session" -> {
            val title = msg.s("title") ?: "Neues Gespräch"
            val s = own ?: if (sid != null && sid !in sessions) newSession(user, title, sid) else newSession(user, title)
            s.title = title
            return listOf(created(s))
        }
        "load_session" -> return listOf(own?.let { obj("type" to "session_loaded", "session_id" to it.id, "title" to it.title, "message_count" to it.messages.size) }
            ?: err("Sitzung $sid nicht gefunden"))
        else -> return listOf(err("Unbekannte Aktion: $action"))
    }
    val text = msg.s("message").orEmpty().trim()
    val files = (msg["files"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { decodeFile(it) }.orEmpty()
    if (text.isEmpty() && files.isEmpty()) return listOf(err("Leere Nachricht"))
    attachments += files
    val out = mutableListOf<JsonObject>()
    val title = text.split(Regex("\\s+")).take(5).joinToString(" ").take(40).ifEmpty { files.first().name }
    val session = own ?: newSession(user, title).also { out += created(it) }
    if (session.title == "Neues Gespräch") session.title = title
    session.messages += "user" to (text + files.joinToString("") { "\n[Anhang: ${it.name}]" }).trim()
    val tool = if (Regex("such|search|werkzeug|tool|finde").containsMatchIn(text.lowercase())) searchTool(text) else null
    if (tool != null) {
        out += obj("type" to "tool_start", "label" to tool.first)
        out += obj("type" to "tool_done", "label" to tool.first)
    }
    val reply = composeReply(text, files, msg.b("voice_mode") == true, tool?.second)
    Regex("\\S+\\s*").findAll(reply).forEach { out += obj("type" to "delta", "text" to it.value) }
    out += obj("type" to "done", "text" to reply, "session_id" to session.id)
    session.messages += "assistant" to reply
    session.updatedAt = now()
    return out
}

private val STOP = setOf("suche", "such", "suchen", "search", "finde", "nach", "mit", "dem", "werkzeug", "tool", "bitte",
    "und", "ein", "eine", "den", "die", "der", "das", "mal", "nutze", "für", "zum", "zur", "alle", "meine", "mir")

/** The tool step: searches tasks, mails, Jira and intel in the state for the message's terms. Returns (label, result). */
private fun StubState.searchTool(text: String): Pair<String, String> {
    val terms = text.lowercase().split(Regex("[^\\p{L}\\p{N}-]+")).filter { it.length > 2 && it !in STOP }
    val q = terms.joinToString(" ")
    val pool = tasks.map { "Aufgabe „${it.s("title")}“" to it.s("title").orEmpty() } +
        mails.map { "Mail „${it.s("subject")}“" to "${it.s("subject")} ${it.s("body")}" } +
        dashboard.objs("jira").map { "Ticket ${it.s("key")}" to "${it.s("key")} ${it.s("summary")}" } +
        intel.values.flatten().map { "Intel „${it.s("title") ?: it.s("ip")}“" to it.values.joinToString(" ") }
    val hits = if (terms.isEmpty()) emptyList() else pool.filter { (_, hay) -> terms.any { hay.lowercase().contains(it) } }.map { it.first }
    val result = if (hits.isEmpty()) "Die Suche nach „$q“ ergab keine Treffer."
    else "Die Suche nach „$q“ ergab ${hits.size} Treffer: ${hits.take(5).joinToString(", ")}."
    return "Suche: ${q.ifEmpty { "(leer)" }}" to result
}

private fun composeReply(text: String, files: List<Attachment>, voice: Boolean, toolResult: String?): String {
    val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val longest = words.map { it.trim(',', '.', '!', '?', ';', ':', '"') }.maxByOrNull { it.length }.orEmpty()
    val topic = words.take(6).joinToString(" ") + if (words.size > 6) " …" else ""
    val parts = mutableListOf<String>()
    when {
        words.isEmpty() -> {}
        voice -> parts += "Du hast gesagt: $topic. Das waren ${words.size} Wörter."
        Regex("markdown|liste|zusammenfass|tabelle|übersicht").containsMatchIn(text.lowercase()) -> parts +=
            "## Zusammenfassung\n\n- **Wörter:** ${words.size}\n- **Zeichen:** ${text.length}\n- **Längstes Wort:** $longest\n" +
                "- **Satzzeichen:** ${text.count { it in ".,;:!?" }}\n\n**Kern:** $topic"
        else -> parts += "Du schreibst über „$topic“. Deine Nachricht hat ${words.size} Wörter und ${text.length} Zeichen; " +
            "das längste Wort ist „$longest“." + if (text.endsWith("?")) " Es ist eine Frage." else ""
    }
    toolResult?.let { parts += it }
    if (files.isNotEmpty()) parts += "Anhänge: " + files.joinToString("; ") { describeFile(it) }
    return parts.joinToString("\n\n")
}

/** Decodes `{name, type, data}` where data is a data URL (base64 or plain) or bare base64. */
private fun decodeFile(o: JsonObject): Attachment {
    val data = o.s("data").orEmpty()
    val head = if (data.startsWith("data:")) data.substringBefore(',') else ""
    val payload = if (head.isNotEmpty()) data.substringAfter(',', "") else data
    val bytes = if (head.isEmpty() || head.endsWith(";base64")) runCatching { Base64.getMimeDecoder().decode(payload) }.getOrElse { payload.toByteArray() }
    else java.net.URLDecoder.decode(payload, "UTF-8").toByteArray()
    val type = o.s("type") ?: head.removePrefix("data:").substringBefore(';').ifEmpty { "application/octet-stream" }
    return Attachment(o.s("name") ?: "datei", type, bytes)
}

private fun describeFile(f: Attachment): String = buildString {
    append("${f.name} (${f.type}, ${f.size} Bytes")
    if (f.type.startsWith("text/") || f.type.endsWith("json")) {
        val t = f.data.decodeToString()
        append(", ${t.lines().size} Zeilen, beginnt mit „${t.lineSequence().first().take(40)}“")
    } else if (f.type.startsWith("image/")) {
        runCatching { ImageIO.read(f.data.inputStream()) }.getOrNull()?.let { append(", ${it.width}×${it.height} Pixel") }
    }
    append(")")
}

/** (sample rate, first-channel samples) of a WAV file; other bytes are taken as raw 16 kHz PCM16 LE. */
private fun decodeAudio(b: ByteArray): Pair<Int, ShortArray> {
    val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    if (b.size < 12 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" || String(b, 8, 4, Charsets.US_ASCII) != "WAVE")
        return 16000 to pcm(bb, 0, b.size, 1, 16)
    var pos = 12
    var rate = 16000; var channels = 1; var bits = 16
    while (pos + 8 <= b.size) {
        val id = String(b, pos, 4, Charsets.US_ASCII)
        val len = bb.getInt(pos + 4).toLong() and 0xffffffffL
        if (id == "fmt " && pos + 24 <= b.size) { channels = bb.getShort(pos + 10).toInt(); rate = bb.getInt(pos + 12); bits = bb.getShort(pos + 22).toInt() }
        if (id == "data") return rate to pcm(bb, pos + 8, min(b.size.toLong(), pos + 8 + len).toInt(), channels.coerceAtLeast(1), bits)
        pos += (8 + len + (len and 1)).toInt()
    }
    return rate to ShortArray(0)
}

private fun pcm(bb: ByteBuffer, from: Int, to: Int, channels: Int, bits: Int): ShortArray {
    val frame = channels * (if (bits == 8) 1 else 2)
    return ShortArray((to - from) / frame) { k ->
        val at = from + k * frame
        if (bits == 8) (((bb.get(at).toInt() and 0xff) - 128) shl 8).toShort() else bb.getShort(at)
    }
}

/** 80 ms per character: a tone whose pitch follows the character, silence for whitespace. */
private fun synthesize(text: String, rate: Int = 16000): ShortArray {
    val n = rate * 80 / 1000
    val fade = n / 8
    val out = ShortArray(text.length * n)
    text.forEachIndexed { ci, c ->
        if (c.isWhitespace()) return@forEachIndexed
        val freq = 200.0 + (c.lowercaseChar().code % 40) * 15
        for (i in 0 until n) {
            val env = minOf(1.0, i.toDouble() / fade, (n - i).toDouble() / fade)
            out[ci * n + i] = (8000 * env * sin(2 * PI * freq * i / rate)).toInt().toShort()
        }
    }
    return out
}

/** PCM 16-bit mono WAV with the standard 44-byte header. */
internal fun wav(samples: ShortArray, rate: Int): ByteArray {
    val data = samples.size * 2
    val bb = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    bb.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    bb.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    bb.put("data".toByteArray()).putInt(data)
    samples.forEach { bb.putShort(it) }
    return bb.array()
}
