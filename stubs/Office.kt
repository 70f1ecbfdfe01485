// App backend stand-in: plays the app's own REST server (login, chat sessions, dashboard with calendar/mail/Jira, tasks, intel search, private inbox, proposals, users, access requests, notifications, API keys, faces, system, app updates).
package net.fenrelio.karlheinz.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

private val ZONE: ZoneId = ZoneId.of("Europe/Berlin")
private val random = SecureRandom()

internal fun officeRoutes() = routes {
    // ── Auth ──
    post("/auth/login", Access.PUBLIC) {
        val f = form()
        val name = f["username"].orEmpty().trim()
        val pw = f["password"].orEmpty()
        val u = state.users[name]
        when {
            name.isEmpty() || pw.isEmpty() -> fail(422, "Benutzername und Passwort erforderlich")
            u == null || u.password != pw -> fail(401, "Benutzername oder Passwort falsch")
            !u.approved -> fail(403, "Konto wartet auf Freigabe durch einen Administrator")
            !u.active -> fail(403, "Konto ist deaktiviert")
            else -> ok("access_token" to state.issueToken(name), "token_type" to "bearer", "username" to name, "role" to u.role)
        }
    }

    // ── Chat sessions ──
    get("/api/me/chat-sessions") {
        ok("sessions" to state.sessions.values.filter { it.owner == me.username }.sortedByDescending { it.updatedAt }.map { it.toJson() })
    }
    post("/api/me/chat-sessions") {
        jsonResponse(state.newSession(me.username, str("title")?.trim()?.ifEmpty { null } ?: "Neues Gespräch").toJson(), 201)
    }
    get("/api/me/chat-sessions/{id}/history") {
        val s = state.sessions[param("id")]?.takeIf { it.owner == me.username } ?: return@get fail(404, "Sitzung nicht gefunden")
        // Content held as JSON content blocks ([{"type":"text",...}, ...]) is served as such.
        ok("session_id" to s.id, "title" to s.title, "messages" to s.messages.map {
            obj("role" to it.first, "content" to (runCatching { Json.parseToJsonElement(it.second) as JsonArray }.getOrNull() ?: it.second))
        })
    }
    delete("/api/me/chat-sessions/{id}") {
        val s = state.sessions[param("id")]?.takeIf { it.owner == me.username } ?: return@delete fail(404, "Sitzung nicht gefunden")
        state.sessions.remove(s.id)
        ok("deleted" to s.id, "remaining" to state.sessions.values.count { it.owner == me.username })
    }

    // ── Dashboard ──
    get("/api/dashboard") { jsonResponse(state.dashboardJson()) }
    get("/api/dashboard/brief") { ok("brief" to state.brief(me.username), "generated_at" to iso(now())) }
    post("/api/standup") {
        val text = state.standup(me.username)
        state.standups += text
        ok("standup" to text, "posted_at" to iso(now()))
    }

    // ── Tasks ──
    get("/api/tasks") {
        ok("tasks" to state.tasks, "open" to state.tasks.count { it.b("done") != true }, "done" to state.tasks.count { it.b("done") == true })
    }
    patch("/api/tasks/{id}") {
        val done = (json["done"] as? JsonPrimitive)?.booleanOrNull ?: return@patch fail(422, "Feld 'done' (true/false) fehlt")
        val idx = state.tasks.indexOfFirst { it.s("id") == param("id") }
        if (idx < 0) return@patch fail(404, "Aufgabe ${param("id")} nicht gefunden")
        state.tasks[idx] = state.tasks[idx].with("done" to done, "updated_by" to me.username, "updated_at" to iso(now()))
        ok("task" to state.tasks[idx])
    }
    post("/api/tasks/refresh") {
        val known = state.tasks.mapNotNull { it.s("key") }.toSet()
        val added = state.jiraTickets().filter { it.s("key") !in known && it.s("status") != "Done" }.map { t ->
            obj("id" to "jira-${t.s("key")}", "title" to t.s("summary"), "key" to t.s("key"), "project" to t.s("project"),
                "assignee" to me.username, "priority" to t.s("priority")?.lowercase(), "source" to "jira", "done" to false,
                "context" to "Jira-Status: ${t.s("status")}", "action" to "Ticket öffnen", "action_url" to t.s("link"))
        }
        state.tasks += added
        ok("added" to added.size, "total" to state.tasks.size)
    }

    // ── Intel ──
    get("/api/intel") {
        val q = query("q")?.trim().orEmpty()
        if (q.isEmpty()) return@get fail(422, "Suchbegriff 'q' fehlt")
        val words = q.lowercase().split(Regex("\\s+"))
        val sources = query("sources")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty().ifEmpty { state.intel.keys.toList() }
        val results = sources.associateWith { src ->
            val items = state.intel[src] ?: return@associateWith listOf(obj("error" to "Unbekannte Quelle: $src"))
            items.filter { item -> words.any { w -> item.values.joinToString(" ").lowercase().contains(w) } }
                .sortedByDescending { it.i("score") ?: 0 }.map { it.with("source" to src) }
        }
        ok("query" to q, "results" to results, "total" to results.values.sumOf { it.size })
    }

    // ── Private inbox ──
    get("/api/strato/inbox") {
        ok("messages" to state.mails.map { it.with("preview" to it.s("body").orEmpty().take(80)) }, "unread" to state.mails.count { it.b("unread") == true })
    }
    post("/api/strato/archive") {
        val uid = str("uid") ?: return@post fail(422, "Feld 'uid' fehlt")
        val idx = state.mails.indexOfFirst { it.s("uid") == uid }
        if (idx < 0) return@post fail(404, "Mail $uid nicht gefunden")
        state.archivedMails += state.mails.removeAt(idx).with("archived_by" to me.username, "archived_at" to iso(now()))
        ok("archived" to uid, "remaining" to state.mails.size)
    }

    // ── Proposals ──
    get("/api/proposals") { ok("proposals" to state.proposals) }
    post("/api/proposals/{id}/review") {
        val status = when (str("decision")?.lowercase()) {
            "approve", "approved", "accept", "genehmigen", "genehmigt" -> "approved"
            "reject", "rejected", "deny", "denied", "ablehnen", "abgelehnt" -> "rejected"
            else -> return@post fail(422, "Entscheidung muss approve oder reject sein")
        }
        val idx = state.proposals.indexOfFirst { it.s("id") == param("id") }
        if (idx < 0) return@post fail(404, "Vorschlag ${param("id")} nicht gefunden")
        if (state.proposals[idx].s("status") != "pending") return@post fail(409, "Vorschlag ist bereits entschieden: ${state.proposals[idx].s("status")}")
        state.proposals[idx] = state.proposals[idx].with("status" to status, "reviewed_by" to me.username,
            "reviewed_at" to iso(now()), "comment" to str("comment"))
        ok("id" to param("id"), "status" to status)
    }

    // ── Admin: users ──
    get("/api/admin/users", Access.ADMIN) { ok("users" to state.users.values.map { it.toJson() }) }
    post("/api/admin/users/{username}/approve", Access.ADMIN) {
        val u = state.users[param("username")] ?: return@post fail(404, "Benutzer nicht gefunden")
        u.approved = true
        state.notify(u.username, "karl_heinz", "Konto freigegeben", "${me.username} hat dein Konto freigegeben.", "home")
        ok("user" to u.toJson())
    }
    delete("/api/admin/users/{username}", Access.ADMIN) {
        val name = param("username")
        if (name == me.username) return@delete fail(400, "Das eigene Konto kann nicht gelöscht werden")
        state.users.remove(name) ?: return@delete fail(404, "Benutzer nicht gefunden")
        state.tokens.values.removeAll { it == name }
        ok("deleted" to name)
    }
    post("/api/admin/users/{username}/reset-password", Access.ADMIN) {
        val u = state.users[param("username")] ?: return@post fail(404, "Benutzer nicht gefunden")
        u.password = newPassword()
        ok("username" to u.username, "new_password" to u.password)
    }
    post("/api/admin/users/{username}/role", Access.ADMIN) {
        val role = str("role")?.trim()
        if (role != "user" && role != "admin") return@post fail(422, "Rolle muss 'user' oder 'admin' sein")
        val u = state.users[param("username")] ?: return@post fail(404, "Benutzer nicht gefunden")
        if (u.username == me.username && role != "admin") return@post fail(400, "Die eigene Admin-Rolle kann nicht entzogen werden")
        u.role = role
        ok("username" to u.username, "role" to role)
    }

    // ── Admin: access requests ──
    get("/api/requests", Access.ADMIN) { ok("requests" to state.requests) }
    for (action in listOf("approve", "deny")) post("/api/requests/{id}/$action", Access.ADMIN) {
        val idx = state.requests.indexOfFirst { it.i("id")?.toString() == param("id") }
        if (idx < 0) return@post fail(404, "Anfrage ${param("id")} nicht gefunden")
        val r = state.requests[idx]
        if (r.s("status") != "pending") return@post fail(409, "Anfrage wurde bereits entschieden (${r.s("status")})")
        val status = if (action == "approve") "approved" else "denied"
        var created: User? = null
        if (status == "approved") {
            val name = r.s("email").orEmpty().substringBefore('@').ifEmpty { r.s("name").orEmpty().lowercase().replace(' ', '.') }
            if (name !in state.users) created = User(name, newPassword(), r.s("role") ?: "user", r.s("email"), approved = true).also { state.users[name] = it }
        }
        state.requests[idx] = r.with("status" to status, "note" to str("note").orEmpty(), "decided_by" to me.username, "decided_at" to iso(now()))
        ok("id" to r.i("id"), "status" to status, "username" to created?.username, "initial_password" to created?.password)
    }

    // ── Notifications (per user) ──
    get("/api/notifications") {
        val since = query("since")?.let { parseInstant(it) ?: return@get fail(422, "Ungültiger Zeitstempel: $it") }
        ok("notifications" to state.notificationsOf(me.username).filter { since == null || (parseInstant(it.s("created_at").orEmpty()) ?: Instant.MIN) > since })
    }
    post("/api/notifications/test") {
        val n = state.notify(me.username, "test", "Test-Benachrichtigung",
            "Hallo ${me.username}, Test vom ${java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").format(now().atZone(ZONE))}.", "")
        ok("ok" to true, "notification" to n)
    }
    post("/api/notifications/{id}/read") {
        val list = state.notificationsOf(me.username)
        val idx = list.indexOfFirst { it.s("id") == param("id") }
        if (idx < 0) return@post fail(404, "Benachrichtigung nicht gefunden")
        list[idx] = list[idx].with("read" to true)
        ok("id" to param("id"), "read" to true)
    }
    delete("/api/notifications") {
        val list = state.notificationsOf(me.username)
        val n = list.size
        list.clear()
        ok("deleted" to n)
    }

    // ── API keys (per user) ──
    get("/api/user/api-keys") {
        val own = state.apiKeys[me.username]
        ok("has_own_key" to (own != null), "source" to if (own != null) "own" else if (state.serverApiKey) "shared" else "none",
            "key_preview" to own?.let { it.take(7) + "…" + it.takeLast(4) }, "has_server_key" to state.serverApiKey)
    }
    post("/api/user/api-keys") {
        val key = str("anthropic_api_key")?.trim().orEmpty()
        when {
            key.isEmpty() -> fail(422, "API-Key fehlt")
            !key.startsWith("sk-") || key.length < 20 -> fail(422, "Ungültiger API-Key: erwartet 'sk-…' mit mindestens 20 Zeichen")
            else -> { state.apiKeys[me.username] = key; ok("saved" to true, "key_preview" to key.take(7) + "…" + key.takeLast(4)) }
        }
    }
    delete("/api/user/api-keys") {
        state.apiKeys.remove(me.username) ?: return@delete fail(404, "Kein eigener API-Key gespeichert")
        ok("deleted" to true)
    }

    // ── Face recognition (admin) ──
    get("/api/face/persons", Access.ADMIN) { ok("persons" to state.faces.map { (n, c) -> obj("name" to n, "samples" to c) }) }
    post("/api/face/register", Access.ADMIN) {
        val parts = multipart()
        val name = parts["name"]?.data?.decodeToString()?.trim().orEmpty()
        val file = parts["file"] ?: parts["image"]
        when {
            name.isEmpty() -> fail(422, "Name fehlt")
            file == null || file.data.isEmpty() -> fail(422, "Bild fehlt")
            else -> {
                val img = runCatching { ImageIO.read(file.data.inputStream()) }.getOrNull()
                state.faces[name] = (state.faces[name] ?: 0) + 1
                ok("name" to name, "samples" to state.faces[name], "bytes" to file.data.size, "width" to img?.width, "height" to img?.height)
            }
        }
    }
    delete("/api/face/person/{name}", Access.ADMIN) {
        state.faces.remove(param("name")) ?: return@delete fail(404, "Person ${param("name")} nicht gefunden")
        ok("deleted" to param("name"))
    }

    // ── System (admin) ──
    get("/api/system", Access.ADMIN) { jsonResponse(state.systemJson()) }
    get("/api/changelog") { ok("entries" to state.changelog) }
    post("/api/system/{action}", Access.ADMIN) {
        val action = param("action")
        if (action != "upgrade" && action != "restart") return@post fail(404, "Unbekannte Aktion: $action")
        val pin = str("pin")?.trim().orEmpty()
        if (pin.isEmpty()) return@post fail(403, "PIN erforderlich")
        if (pin != state.pin) return@post fail(403, "Falsche PIN")
        val at = now()
        state.systemActions += "$action:${me.username}:${iso(at)}"
        state.restartedAt = at
        if (action == "upgrade") state.changelog.add(0, obj("date" to LocalDate.now(ZONE).toString(),
            "title" to "Upgrade durch ${me.username}", "items" to listOf("Git Pull", "Dienst karlheinz-api neu gestartet")))
        state.notify(me.username, "system_alert", if (action == "upgrade") "Upgrade gestartet" else "Neustart gestartet",
            "Angefordert von ${me.username}", "system")
        ok("ok" to true, "action" to action, "message" to if (action == "upgrade") "Upgrade gestartet" else "Neustart eingeleitet", "at" to iso(at))
    }

    // ── App updates ──
    get("/api/app/version") {
        ok("version_code" to state.app.i("version_code"), "version_name" to state.app.s("version_name"), "download_url" to "/api/app/download")
    }
    get("/api/app/download") {
        val name = state.app.s("version_name") ?: "0"
        binary(apk(state.app.i("version_code") ?: 0, name, me.username), "application/vnd.android.package-archive")
            .setHeader("Content-Disposition", "attachment; filename=\"karlheinz-$name.apk\"")
    }
}

// ── Computations over the state ──

private fun ChatSessionData.toJson() = obj("id" to id, "title" to title, "created_at" to iso(createdAt),
    "updated_at" to iso(updatedAt), "message_count" to messages.size)

/** Leaves out fields at their defaults (role "user", no email, not approved, active), as the backend does. */
private fun User.toJson() = JsonObject(obj("username" to username, "role" to role.takeIf { it != "user" }, "email" to email,
    "approved" to approved.takeIf { it }, "active" to active.takeIf { !it }).filterValues { it != JsonNull })

private fun newPassword(): String {
    val chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    return (1..12).map { chars[random.nextInt(chars.length)] }.joinToString("")
}

internal fun parseInstant(s: String): Instant? = runCatching { Instant.parse(s) }.getOrNull()
    ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
    ?: runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()

/** Jira tickets with dates, overdue/idle/blocked flags computed relative to today. */
internal fun StubState.jiraTickets(): List<JsonObject> {
    val today = LocalDate.now(ZONE)
    return dashboard.objs("jira").map { t ->
        val open = t.s("status") != "Done"
        val age = (t.i("updated_days_ago") ?: 0).toLong()
        val due = t.i("due_in_days")?.let { today.plusDays(it.toLong()) }
        t.with("link" to "https://jira.fenrelio.net/browse/${t.s("key")}", "updated" to today.minusDays(age).toString(),
            "due" to due?.toString(), "is_blocked" to (t.s("status") == "Blocked"),
            "is_overdue" to (open && due != null && due < today), "idle" to (open && age >= 7))
    }
}

/** The state's calendar key; an older backend names today's calendar "today_meetings". */
private val StubState.calendarKey: String get() = if ("calendar" in dashboard) "calendar" else "today_meetings"

private fun StubState.calendarToday(): List<JsonObject> {
    val day = LocalDate.now(ZONE)
    return dashboard.objs(calendarKey).map { e ->
        if (e.b("all_day") == true) return@map e.with("start" to day.toString(), "end" to day.plusDays(1).toString(), "allDay" to true)
        val start = day.atStartOfDay(ZONE).plusMinutes(((e.d("start_hour") ?: 9.0) * 60).toLong())
        e.with("start" to start.toOffsetDateTime().toString(), "end" to start.plusMinutes((e.i("duration_min") ?: 30).toLong()).toOffsetDateTime().toString(), "allDay" to false)
    }
}

private fun StubState.focusHours(): Double = r2((dashboard.d("workday_hours") ?: 8.0) -
    dashboard.objs(calendarKey).filter { it.b("all_day") != true }.sumOf { it.i("duration_min") ?: 0 } / 60.0)

internal fun StubState.dashboardJson(): JsonObject {
    val jira = jiraTickets()
    val gmail = dashboard.objs("gmail").map { it.with("date" to iso(now().minusSeconds(60L * (it.i("minutes_ago") ?: 0))), "is_read" to (it.b("is_read") ?: true)) }
    return obj(calendarKey to calendarToday(), "gmail" to gmail, "jira" to jira, "blockers" to jira.filter { it.b("is_blocked") == true },
        "sprint" to obj("todo" to jira.count { it.s("status") == "To Do" }, "in_progress" to jira.count { it.s("status") == "In Progress" },
            "done" to jira.count { it.s("status") == "Done" }, "total" to jira.size),
        "focus_hours" to focusHours())
}

internal fun StubState.brief(username: String): String {
    val hour = java.time.LocalTime.now(ZONE).hour
    val greet = when { hour < 11 -> "Guten Morgen"; hour < 18 -> "Guten Tag"; else -> "Guten Abend" }
    val cal = calendarToday().filter { it.b("allDay") != true }
    val unread = dashboard.objs("gmail").filter { it.b("is_read") == false }
    val jira = jiraTickets()
    val blocked = jira.filter { it.b("is_blocked") == true }.mapNotNull { it.s("key") }
    val overdue = jira.filter { it.b("is_overdue") == true }.mapNotNull { it.s("key") }
    val openTasks = tasks.count { it.b("done") != true && (it.s("assignee") == null || it.s("assignee") == username) }
    return buildString {
        append("$greet, ${username.replaceFirstChar { it.uppercase() }}! ")
        append("Heute stehen ${cal.size} Termine an")
        cal.minByOrNull { it.s("start").orEmpty() }?.let { append(" (zuerst „${it.s("summary")}“ um ${it.s("start").orEmpty().substring(11, 16)} Uhr)") }
        append(". ${unread.size} von ${dashboard.objs("gmail").size} E-Mails sind ungelesen")
        unread.firstOrNull()?.let { append(", zuletzt „${it.s("subject")}“ von ${it.s("from")}") }
        append(". Jira: ${jira.count { it.s("status") != "Done" }} offene Tickets")
        if (blocked.isNotEmpty()) append(", blockiert: ${blocked.joinToString()}")
        if (overdue.isNotEmpty()) append(", überfällig: ${overdue.joinToString()}")
        append(". Du hast $openTasks offene Aufgaben und ${String.format(Locale.GERMANY, "%.1f", focusHours())} Stunden Fokuszeit.")
    }
}

internal fun StubState.standup(username: String): String {
    val jira = jiraTickets()
    fun section(title: String, list: List<JsonObject>) =
        "$title:\n" + (list.joinToString("\n") { "- ${it.s("key")} ${it.s("summary")}" }.ifEmpty { "- nichts" })
    val mine = tasks.filter { it.s("assignee") == username }
    return listOf(
        "Standup ${username} – ${LocalDate.now(ZONE)}",
        section("Erledigt", jira.filter { it.s("status") == "Done" }),
        section("In Arbeit", jira.filter { it.s("status") == "In Progress" }),
        section("Blocker", jira.filter { it.b("is_blocked") == true }),
        "Aufgaben: ${mine.count { it.b("done") != true }} offen, ${mine.count { it.b("done") == true }} erledigt.",
    ).joinToString("\n\n")
}

/** System figures read from this machine. */
internal fun StubState.systemJson(): JsonObject {
    val os = ManagementFactory.getOperatingSystemMXBean()
    val load = runCatching { File("/proc/loadavg").readText().trim().split(Regex("\\s+")).take(3).map { it.toDouble() } }
        .getOrElse { List(3) { os.systemLoadAverage.coerceAtLeast(0.0) } }
    val cpus = Runtime.getRuntime().availableProcessors()
    val cpuLoad = (os as? com.sun.management.OperatingSystemMXBean)?.cpuLoad ?: -1.0
    val cpuPct = if (cpuLoad >= 0) cpuLoad * 100 else (load[0] / cpus * 100).coerceAtMost(100.0)
    val mem = runCatching { File("/proc/meminfo").readLines().associate { l -> l.substringBefore(':') to l.substringAfter(':').trim().split(' ')[0].toLong() * 1024 } }.getOrElse { emptyMap() }
    val memTotal = mem["MemTotal"] ?: (os as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize ?: Runtime.getRuntime().maxMemory()
    val memUsed = memTotal - (mem["MemAvailable"] ?: (os as? com.sun.management.OperatingSystemMXBean)?.freeMemorySize ?: 0L)
    val root = File("/")
    val diskUsed = root.totalSpace - root.usableSpace
    val upSec = runCatching { File("/proc/uptime").readText().split(' ')[0].toDouble().toLong() }
        .getOrElse { ManagementFactory.getRuntimeMXBean().uptime / 1000 }
    val net = runCatching {
        File("/proc/net/dev").readLines().drop(2).map { it.trim().split(Regex("[:\\s]+")) }.filter { it[0] != "lo" }
            .fold(0L to 0L) { (rx, tx), f -> (rx + f[1].toLong()) to (tx + f[9].toLong()) }
    }.getOrElse { 0L to 0L }
    val gb = 1024.0 * 1024 * 1024
    val svc = LinkedHashMap(services)
    restartedAt?.let { t -> svc["karlheinz-api"] = "active (running) seit ${t.atZone(ZONE).toLocalTime().withNano(0)}" }
    return obj(
        "cpu" to obj("percent" to r2(cpuPct), "load1" to load[0], "load5" to load[1], "load15" to load[2], "count" to cpus),
        "memory" to obj("used_gb" to r2(memUsed / gb), "total_gb" to r2(memTotal / gb), "percent" to r2(memUsed * 100.0 / memTotal)),
        "disk" to obj("used_gb" to r2(diskUsed / gb), "total_gb" to r2(root.totalSpace / gb),
            "percent" to r2(if (root.totalSpace > 0) diskUsed * 100.0 / root.totalSpace else 0.0)),
        "uptime" to "${upSec / 86400} Tage ${upSec % 86400 / 3600} Std ${upSec % 3600 / 60} Min",
        "network" to obj("recv_gb" to r2(net.first / gb), "sent_gb" to r2(net.second / gb)),
        "services" to svc,
    )
}

/** A small zip (an APK is one) naming the version it stands for. */
private fun apk(code: Int, name: String, user: String): ByteArray = ByteArrayOutputStream().also { bos ->
    ZipOutputStream(bos).use { z ->
        z.putNextEntry(ZipEntry("AndroidManifest.xml"))
        // The manifest is written as plain text XML. In a built Android APK, AndroidManifest.xml
        // is compiled binary XML and sits beside dex code and a signature, so Android will not
        // install this archive.
        z.write("<manifest package=\"net.fenrelio.karlheinz\" versionCode=\"$code\" versionName=\"$name\"/>\n".toByteArray())
        z.putNextEntry(ZipEntry("META-INF/stub.txt"))
        z.write("Stand-in build $name ($code) for $user, ${iso(now())}\n".toByteArray())
    }
}.toByteArray()
