// In-memory state of the backend stand-in, loaded from stubs/seed.json; plays the databases and device memories behind the app's servers (users, tokens, lists, devices, chat history, recordings).
package net.fenrelio.karlheinz.stubs

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.exp

class User(val username: String, var password: String, var role: String, val email: String?, var approved: Boolean, var active: Boolean = true)

class ChatSessionData(val id: String, val owner: String, var title: String, val createdAt: Instant, var updatedAt: Instant) {
    /** (role, content) pairs in order. */
    val messages = mutableListOf<Pair<String, String>>()
}

/** Thermostat: the measured temperature approaches the target after a change (time constant 30 min). */
class Room(val name: String, var baseTemp: Double, var target: Double, var mode: String, var changedAt: Instant? = null) {
    fun temperature(at: Instant = now()): Double {
        val since = changedAt ?: return baseTemp
        val minutes = Duration.between(since, at).toMillis() / 60000.0
        return Math.round((target + (baseTemp - target) * exp(-minutes / 30.0)) * 10) / 10.0
    }
}

class Plug(val name: String, val topic: String, val watt: Int, var on: Boolean)

/** Goat mower on the garden Pi: battery drains 1 %/min while out, charges 2 %/min docked; RETURNING docks after 20 s. */
class Goat(var status: String, var battery: Int, var changedAt: Instant, val available: Boolean) {
    fun batteryAt(at: Instant): Int {
        val min = Duration.between(changedAt, at).seconds / 60
        return when (status) {
            "CLEANING", "RETURNING" -> (battery - min).coerceAtLeast(0).toInt()
            "DOCKED" -> (battery + 2 * min).coerceAtMost(100).toInt()
            else -> battery
        }
    }
    fun set(newStatus: String, at: Instant) { battery = batteryAt(at); status = newStatus; changedAt = at }
    fun settle(at: Instant) {
        if (status == "RETURNING" && Duration.between(changedAt, at).seconds >= 20) set("DOCKED", changedAt.plusSeconds(20))
    }
}

class Vm(val vmid: Int, val name: String, val node: String, val maxmem: Long, var status: String, var startedAt: Instant?)

/** A file the chat WebSocket received. */
class Attachment(val name: String, val type: String, val data: ByteArray) { val size: Int get() = data.size }

class StubState(val seed: JsonObject) {
    val pin: String = seed.s("pin") ?: error("seed: pin missing")
    val piSecret: String = seed.s("pi_secret").orEmpty()
    val serverApiKey: Boolean = seed.b("server_api_key") ?: false
    var app: JsonObject = seed.o("app")
    val startedAt: Instant = now()

    val users = LinkedHashMap<String, User>()
    /** token -> username */
    val tokens = HashMap<String, String>()
    /** username -> own API key */
    val apiKeys = HashMap<String, String>()
    val sessions = LinkedHashMap<String, ChatSessionData>()

    val tasks: MutableList<JsonObject> = seed.objs("tasks").toMutableList()
    var dashboard: JsonObject = seed.o("dashboard")
    val mails: MutableList<JsonObject> = seed.objs("mails").toMutableList()
    val archivedMails = mutableListOf<JsonObject>()
    val proposals: MutableList<JsonObject> = seed.objs("proposals").toMutableList()
    val requests: MutableList<JsonObject> = seed.objs("requests").toMutableList()
    /** username -> notifications (newest last) */
    val notifications = HashMap<String, MutableList<JsonObject>>()
    val faces = LinkedHashMap<String, Int>()
    val changelog: MutableList<JsonObject> = seed.objs("changelog").toMutableList()
    val services = LinkedHashMap<String, String>()
    val intel: MutableMap<String, List<JsonObject>> = seed.o("intel").mapValues { (k, _) -> seed.o("intel").objs(k) }.toMutableMap()
    /** Path prefixes whose server is down (e.g. "/api/proxmox"): their requests get 503. */
    val down = mutableSetOf<String>()

    val rooms: List<Room>
    val plugs: List<Plug>
    val power: JsonObject = seed.o("graubach").o("power")
    val goat: Goat
    val cameras: List<JsonObject> = seed.o("graubach").objs("cameras")
    val vms: List<Vm>
    val sightings: List<JsonObject>

    /** Paths (e.g. "/api/me/graubach/rooms") whose requests are dropped as if the server were unreachable; set by tests. */
    val failing = mutableSetOf<String>()

    // What happened, for tests to check.
    val standups = mutableListOf<String>()
    val systemActions = mutableListOf<String>()
    var restartedAt: Instant? = null
    val selfImproveRuns = mutableListOf<String>()
    /** Offsets of the wildlife sighting pages asked for, in order. */
    val sightingOffsets = mutableListOf<Int>()
    val wsReceived = mutableListOf<JsonObject>()
    val attachments = mutableListOf<Attachment>()
    var sttCalls = 0
    var lastSttAudioSize = -1
    var lastSttTranscript: String? = null
    var lastTtsText: String? = null

    private var counter = 0
    fun nextId(prefix: String): String = "$prefix-${++counter}"

    init {
        for (u in seed.objs("users")) {
            val name = u.s("username") ?: continue
            users[name] = User(name, u.s("password").orEmpty(), u.s("role") ?: "user", u.s("email"), u.b("approved") ?: false, u.b("active") ?: true)
        }
        seed.o("api_keys").forEach { (k, v) -> (v as? JsonPrimitive)?.content?.let { apiKeys[k] = it } }
        seed.o("faces").forEach { (k, v) -> faces[k] = (v as? JsonPrimitive)?.content?.toIntOrNull() ?: 0 }
        seed.o("services").forEach { (k, v) -> services[k] = (v as? JsonPrimitive)?.content ?: "unknown" }
        seed.o("notifications").keys.forEach { name ->
            seed.o("notifications").objs(name).forEach { n ->
                notifications.getOrPut(name) { mutableListOf() } += n.with("id" to nextId("n"), "read" to (n.b("read") ?: false))
            }
        }
        for (s in seed.objs("chat_sessions")) {
            val t = now().minusSeconds(3600L * (sessions.size + 1))
            val cs = ChatSessionData(nextId("s"), s.s("owner").orEmpty(), s.s("title") ?: "Neues Gespräch", t, t)
            s.objs("messages").forEach { m -> cs.messages += (m.s("role") ?: "user") to m.s("content").orEmpty() }
            sessions[cs.id] = cs
        }
        val g = seed.o("graubach")
        rooms = g.objs("rooms").map { Room(it.s("room").orEmpty(), it.d("temperature") ?: 20.0, it.d("target") ?: 20.0, it.s("mode") ?: "auto") }
        plugs = g.objs("steckdosen").map { Plug(it.s("name").orEmpty(), it.s("topic").orEmpty(), it.i("watt") ?: 0, it.b("an") ?: false) }
        val gs = g.o("goat")
        goat = Goat(gs.s("status") ?: "DOCKED", gs.i("battery") ?: 100, now(), gs.b("available") ?: true)
        vms = seed.objs("vms").map {
            val running = it.s("status") == "running"
            Vm(it.i("vmid") ?: 0, it.s("name").orEmpty(), it.s("node") ?: "pve", it.s("maxmem")?.toLongOrNull() ?: 0L,
                it.s("status") ?: "stopped", if (running) now().minusSeconds(3600L * 24 * ((it.i("vmid") ?: 0) % 7 + 1)) else null)
        }
        sightings = generateSightings(seed.o("wildlife"))
    }

    fun issueToken(username: String): String = UUID.randomUUID().toString().also { tokens[it] = username }

    fun notificationsOf(username: String): MutableList<JsonObject> = notifications.getOrPut(username) { mutableListOf() }

    /** Adds a notification for [username], stamped now, and returns it. */
    fun notify(username: String, type: String, title: String, body: String, tab: String, payload: Map<String, String> = emptyMap()): JsonObject =
        obj("id" to nextId("n"), "type" to type, "title" to title, "body" to body, "tab" to tab,
            "created_at" to iso(now()), "payload" to payload, "read" to false).also { notificationsOf(username) += it }

    fun newSession(owner: String, title: String, id: String = UUID.randomUUID().toString()): ChatSessionData {
        val t = now()
        return ChatSessionData(id, owner, title, t, t).also { sessions[id] = it }
    }

    fun plug(name: String): Plug? = plugs.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun room(name: String): Room? = rooms.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun vm(vmid: Int): Vm? = vms.firstOrNull { it.vmid == vmid }

    /** Builds `count` sightings, newest first, cycling through the seeded species and Pis. */
    private fun generateSightings(w: JsonObject): List<JsonObject> {
        val species = w.objs("species").ifEmpty { listOf(obj("animal" to "Reh", "confidence" to 0.9)) }
        val pis = (w["pis"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty().ifEmpty { listOf("garten-pi") }
        val latest = w.s("latest")?.let { Instant.parse(it) } ?: now()
        val step = (w.i("interval_minutes") ?: 60).toLong()
        val count = w.i("count") ?: 25
        return (0 until count).map { k ->
            val sp = species[k % species.size]
            val conf = sp.d("confidence")?.let { r2((it - (k % 5) * 0.03).coerceIn(0.05, 0.99)) }
            val id = count - k
            obj("id" to id, "pi_name" to pis[k % pis.size], "timestamp" to iso(latest.minusSeconds(60 * step * k)),
                "animal_type" to sp.s("animal"), "animal_confidence" to conf, "image_url" to "/api/wildlife/image/$id")
        }
    }

    companion object {
        fun load(file: File): StubState = StubState(Json.parseToJsonElement(file.readText()).jsonObject)
    }
}
