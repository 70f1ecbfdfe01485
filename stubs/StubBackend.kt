// Backend stand-in: one in-process MockWebServer on 127.0.0.1 that plays all of the app's servers (routing, token auth, admin role checks) over in-memory state seeded from stubs/seed.json.
package net.fenrelio.karlheinz.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

/**
 * Entry point for tests and the start command. [start] once per JVM, [reset] between tests,
 * [read] to look at the state an action changed.
 */
object StubBackend {
    /** Guards [state]; every request handler and [read] run under it. */
    val lock = Any()

    /** Seed file; `-Dkarlheinz.stubs.seed=...` overrides the default path relative to the working dir. */
    var seedFile: File = File(System.getProperty("karlheinz.stubs.seed") ?: "stubs/seed.json")

    /** Pause before each streamed chat `delta` frame, five of them before a tool's `tool_done` (0 in tests; the start command uses a little). */
    @Volatile var streamDelayMs: Long = 0

    /** The open chat WebSockets. */
    internal val chatSockets: MutableSet<WebSocket> = ConcurrentHashMap.newKeySet()

    /** Closes every open chat WebSocket from the server side, as a restarting server would. */
    fun dropChatConnections() {
        chatSockets.forEach { it.close(1001, "Server startet neu") }
        chatSockets.clear()
    }

    @Volatile private var current: StubState? = null
    private var server: MockWebServer? = null

    /** Base URL without trailing slash once started, else null. */
    @Volatile var baseUrl: String? = null
        private set

    /** The live state; loaded from the seed on first use. */
    val state: StubState
        get() = current ?: synchronized(lock) { current ?: StubState.load(seedFile).also { current = it } }

    /** Starts the server once per JVM, sets `karlheinz.api.base` and returns the base URL. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        System.setProperty("java.awt.headless", "true")
        state
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("karlheinz.stubs.port", 0))
        server = s
        val url = "http://127.0.0.1:${s.port}"
        System.setProperty("karlheinz.api.base", url)
        baseUrl = url
        return url
    }

    /** Reloads all state (users, tokens, records) from the seed file. */
    fun reset() {
        val fresh = StubState.load(seedFile)
        synchronized(lock) { current = fresh }
    }

    /** Runs [block] on the state under the lock, e.g. `StubBackend.read { plug("Teichpumpe").on }`. */
    fun <T> read(block: StubState.() -> T): T = synchronized(lock) { state.block() }

    /** Issues a token for a seeded user without going through /auth/login. */
    fun tokenFor(username: String): String = read {
        require(users.containsKey(username)) { "unknown user $username" }
        issueToken(username)
    }

    private val routes: List<Route> by lazy { officeRoutes() + deviceRoutes() + assistantRoutes() }

    internal fun handle(req: RecordedRequest): MockResponse = try {
        val url = req.requestUrl
        val segs = url?.encodedPathSegments.orEmpty().filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val byPath = routes.mapNotNull { r -> r.match(segs)?.let { r to it } }
        val hit = byPath.firstOrNull { it.first.method == req.method }
        when {
            synchronized(lock) { url?.encodedPath in state.failing } -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            byPath.isEmpty() -> fail(404, "Nicht gefunden: ${url?.encodedPath}")
            hit == null -> fail(405, "Methode ${req.method} nicht erlaubt")
            else -> synchronized(lock) {
                val st = state
                val (route, params) = hit
                val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: url?.queryParameter("token")
                val user = token?.let { st.tokens[it] }?.let { st.users[it] }
                when {
                    st.down.any { url!!.encodedPath.startsWith(it) } -> fail(503, "Dienst nicht erreichbar")
                    route.access != Access.PUBLIC && user == null -> fail(401, "Nicht angemeldet oder Token ungültig")
                    route.access == Access.ADMIN && user?.role != "admin" -> fail(403, "Nur für Administratoren")
                    else -> route.handler(Call(req, req.body.readByteArray(), params, user, st))
                }
            }
        }
    } catch (e: Exception) {
        fail(500, "Interner Fehler: ${e::class.simpleName}: ${e.message}")
    }
}

/** Start command: `java -cp <test classpath> net.fenrelio.karlheinz.stubs.StubBackendKt`. */
fun main() {
    StubBackend.streamDelayMs = 40
    println("StubBackend läuft auf ${StubBackend.start()} (Seed: ${StubBackend.seedFile.absolutePath})")
    Thread.currentThread().join()
}

// ── Routing ──────────────────────────────────────────────────────────────────

internal enum class Access { PUBLIC, USER, ADMIN }

internal class Route(val method: String, pattern: String, val access: Access, val handler: Call.() -> MockResponse) {
    private val parts = pattern.split('/').filter { it.isNotEmpty() }
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((p, s) in parts.zip(segs)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }
}

internal class Routes {
    val list = mutableListOf<Route>()
    fun get(p: String, a: Access = Access.USER, h: Call.() -> MockResponse) { list += Route("GET", p, a, h) }
    fun post(p: String, a: Access = Access.USER, h: Call.() -> MockResponse) { list += Route("POST", p, a, h) }
    fun patch(p: String, a: Access = Access.USER, h: Call.() -> MockResponse) { list += Route("PATCH", p, a, h) }
    fun delete(p: String, a: Access = Access.USER, h: Call.() -> MockResponse) { list += Route("DELETE", p, a, h) }
}

internal fun routes(build: Routes.() -> Unit): List<Route> = Routes().apply(build).list

internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray)

/** One request as a handler sees it: body, path params, the caller (null on public routes), the state. */
internal class Call(val req: RecordedRequest, val bytes: ByteArray, val params: Map<String, String>, val user: User?, val state: StubState) {
    val me: User get() = user ?: error("no user")
    val text: String get() = bytes.decodeToString()
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = req.requestUrl?.queryParameter(name)
    fun str(key: String): String? = json.s(key)

    /** Fields of an x-www-form-urlencoded body (falls back to a JSON body). */
    fun form(): Map<String, String> =
        if (req.getHeader("Content-Type")?.contains("json") == true) json.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: "" }
        else text.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** Parts of a multipart/form-data body by field name; empty when the body is not multipart. */
    fun multipart(): Map<String, Part> {
        val ct = req.getHeader("Content-Type") ?: return emptyMap()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1) ?: return emptyMap()
        val delim = "--$boundary".toByteArray()
        val out = LinkedHashMap<String, Part>()
        var pos = bytes.indexOf(delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < bytes.size && bytes[start] == '-'.code.toByte() && bytes[start + 1] == '-'.code.toByte()) break
            val next = bytes.indexOf(delim, start)
            if (next < 0) break
            val part = bytes.copyOfRange(minOf(start + 2, next), maxOf(start + 2, next - 2))
            val headEnd = part.indexOf("\r\n\r\n".toByteArray(), 0)
            if (headEnd >= 0) {
                val head = String(part, 0, headEnd, Charsets.UTF_8).lines()
                val disp = head.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                val name = Regex("""[;\s]name="([^"]*)"""").find(disp)?.groupValues?.get(1)
                val file = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
                val type = head.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
                if (name != null) out[name] = Part(name, file, type, part.copyOfRange(headEnd + 4, part.size))
            }
            pos = next
        }
        return out
    }
}

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

// ── Responses and JSON helpers ──────────────────────────────────────────────

internal fun jsonResponse(body: JsonElement, code: Int = 200): MockResponse = MockResponse()
    .setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun ok(vararg kv: Pair<String, Any?>): MockResponse = jsonResponse(obj(*kv))

internal fun fail(code: Int, detail: String): MockResponse = jsonResponse(obj("detail" to detail), code)

internal fun binary(bytes: ByteArray, type: String): MockResponse = MockResponse()
    .setHeader("Content-Type", type).setBody(Buffer().write(bytes))

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map { json(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(kv.associate { it.first to json(it.second) })

/** Copy of this object with the given fields replaced or added. */
fun JsonObject.with(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(this + kv.associate { it.first to json(it.second) })

fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.i(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
fun JsonObject.o(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

internal fun now(): Instant = Instant.now()
internal fun iso(t: Instant): String = t.truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString()
internal fun r2(x: Double): Double = Math.round(x * 100) / 100.0
