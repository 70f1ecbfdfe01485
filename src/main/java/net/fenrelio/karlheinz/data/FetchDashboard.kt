/*
 * Fetches the dashboard endpoint once and builds one DashboardData from its JSON, parsing each
 * section leniently. getDashboardBlock sends the request on the IO dispatcher and passes root
 * fields to small readers that fill in defaults for missing values; parseCalEvents and parseJira
 * turn arrays into lists. Any thrown error, from the network call to a section with the wrong JSON
 * type, is caught and returned as a failed Result instead of a partial dashboard.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * The blocking execute() runs inside Dispatchers.IO, and callers get a Result rather than an
 * exception.
 */
suspend fun getDashboardBlock(token: String): Result<DashboardData> = withContext(Dispatchers.IO) {
    try {
        val resp = ApiClient.http.newCall(
            Request.Builder()
                .url("$API_BASE/api/dashboard")
                .header("Authorization", ApiClient.authHeader(token))
                .build()
        ).execute()
        // The body is read before the status check, so a null body becomes an empty object and an
        // error body is still consumed.
        val body = resp.body?.string() ?: "{}"
        // Any non-2xx status fails with only the code in the message, e.g. "HTTP 401".
        if (!resp.isSuccessful) return@withContext Result.failure(Exception("HTTP ${resp.code}"))

        val root = Json.parseToJsonElement(body).jsonObject

        // SprintData
        val sprintJson = root["sprint"]?.jsonObject
        val sprint = sprintJson?.let {
            SprintData(
                todo       = it["todo"]?.jsonPrimitive?.intOrNull ?: 0,
                inProgress = it["in_progress"]?.jsonPrimitive?.intOrNull ?: 0,
                done       = it["done"]?.jsonPrimitive?.intOrNull ?: 0,
                total      = it["total"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }

        // GmailMessage
        val gmail = root["gmail"]?.jsonArray?.map { el ->
            val obj = el.jsonObject
            // A missing is_read counts as read, so only messages explicitly marked false show as
            // unread.
            GmailMessage(
                subject = obj.str("subject"),
                from    = obj.str("from"),
                date    = obj.str("date"),
                snippet = obj.str("snippet"),
                isRead  = obj["is_read"]?.jsonPrimitive?.booleanOrNull ?: true,
                link    = obj.str("link"),
            )
        } ?: emptyList()

        // CalendarEvent — endpoint gibt "calendar" oder "today_meetings"
        val calendarArr = root["calendar"]?.jsonArray ?: root["today_meetings"]?.jsonArray
        // "calendar" wins when present; "today_meetings" is read only without it, and with neither
        // the list is empty.
        val calendar = parseCalEvents(calendarArr)

        // JiraTicket
        val jira    = parseJira(root["jira"]?.jsonArray)
        // Blockers go through the same parser as jira, so error entries and keyless tickets are
        // dropped from both.
        val blockers = parseJira(root["blockers"]?.jsonArray)

        // A missing or unparseable focus_hours becomes 0f.
        val focusHours = root["focus_hours"]?.jsonPrimitive?.floatOrNull ?: 0f

        Result.success(DashboardData(calendar, gmail, jira, blockers, sprint, focusHours))
    } catch (e: Exception) {
        Result.failure(e)
    }
}

// ── Hilfsfunktionen ───────────────────────────────────────────────────────────

private fun JsonObject.strOrNull(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

private fun JsonObject.optBool(key: String): Boolean? =
    this[key]?.jsonPrimitive?.booleanOrNull

private fun JsonObject.optInt(key: String): Int? =
    this[key]?.jsonPrimitive?.intOrNull

/** Erster nicht-null Wert aus einer Liste von Schlüsseln (unterstützt Feldname-Varianten), sonst "". */
private fun JsonObject.str(vararg keys: String): String =
    keys.firstNotNullOfOrNull { strOrNull(it) } ?: ""

/**
 * A null array gives an empty list, while a non-object element makes jsonObject throw and fails
 * the whole dashboard call.
 */
private fun parseCalEvents(array: JsonArray?): List<CalendarEvent> =
    array?.map { el ->
        val obj = el.jsonObject
        // Title falls back from summary to title to name, and allDay accepts camel or snake case;
        // location, hangout and link stay null instead of "".
        CalendarEvent(
            summary   = obj.str("summary", "title", "name"),
            start     = obj.str("start"),
            end       = obj.str("end"),
            allDay    = obj.optBool("allDay") ?: obj.optBool("all_day") ?: false,
            attendees = obj.optInt("attendees") ?: 0,
            location  = obj.strOrNull("location"),
            hangout   = obj.strOrNull("hangout"),
            link      = obj.strOrNull("link"),
        )
    } ?: emptyList()

/**
 * Entries with an error key are skipped, then tickets with an empty key are filtered out, e.g.
 * [{error:"x"}, {summary:"s"}, {key:"AB-1"}] yields only AB-1.
 */
private fun parseJira(array: JsonArray?): List<JiraTicket> =
    array?.mapNotNull { el ->
        val obj = el.jsonObject
        // skip error objects {error: "..."}
        if (obj["error"] != null) return@mapNotNull null
        JiraTicket(
            key       = obj.str("key"),
            summary   = obj.str("summary"),
            status    = obj.str("status"),
            priority  = obj.strOrNull("priority"),
            project   = obj.str("project"),
            link      = obj.str("link"),
            isBlocked = obj.optBool("is_blocked") ?: false,
            isOverdue = obj.optBool("is_overdue") ?: false,
            idle      = obj.optBool("idle") ?: false,
            updated   = obj.str("updated"),
        )
    }?.filter { it.key.isNotEmpty() } ?: emptyList()
