package net.fenrelio.karlheinz.data

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.stubs.User
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The parsing rules the screens rest on, fed through the stand-in's state. */
class FallbacksTest {
    private lateinit var token: String

    @Before fun setUp() {
        StubBackend.start()
        StubBackend.reset()
        token = StubBackend.tokenFor(ADMIN)
    }

    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test fun dashboardTakesTodayMeetingsTitleFallbacksAndDropsErrorTickets() = runBlocking {
        StubBackend.read {
            dashboard = JsonObject(dashboard - "calendar" + mapOf(
                "today_meetings" to json("""[{"title":"Mittag"},{"name":"Abend"},{"summary":"Früh","title":"x"}]"""),
                "jira" to json("""[{"error":"Jira nicht erreichbar","key":"KH-9","status":"Blocked"},{"summary":"ohne Schlüssel"},{"key":"KH-1","status":"Blocked"}]""")))
        }
        val d = ApiClient.getDashboard(token).getOrThrow()
        assertEquals(listOf("Mittag", "Abend", "Früh"), d.calendar.map { it.summary })
        assertEquals(listOf("KH-1"), d.jira.map { it.key })
        assertEquals(listOf("KH-1"), d.blockers.map { it.key })
    }

    @Test fun historyKeepsOnlyUserAndAssistantTextJoiningTextBlocks() = runBlocking {
        val id = StubBackend.read {
            newSession(ADMIN, "Bild").apply {
                messages += listOf("system" to "Du bist Karl-Heinz",
                    "user" to """[{"type":"text","text":"Was ist das?"},{"type":"image"},{"type":"text","text":"Foto vom Stall"}]""",
                    "tool" to "Suche: Stall", "assistant" to "", "assistant" to "Eine Ziege.")
            }.id
        }
        assertEquals(listOf(HistoryMessage("user", "Was ist das?\nFoto vom Stall"), HistoryMessage("assistant", "Eine Ziege.")),
            ApiClient.getHistory(token, id))
    }

    @Test fun inboxSkipsMailsWithoutUidAndReadsMissingUnreadAsRead() = runBlocking {
        StubBackend.read {
            mails.clear()
            mails += json("""[{"subject":"ohne uid","unread":true},{"uid":"9","from":"x"},{"uid":"10","subject":"Neu","unread":true}]""")
                .jsonArray.map { it.jsonObject }
        }
        assertEquals(listOf(Triple("9", "(kein Betreff)", true), Triple("10", "Neu", false)),
            ApiClient.getStratoInbox(token).getOrThrow().map { Triple(it.id, it.subject, it.isRead) })
    }

    @Test fun adminUsersFillFieldsTheBackendLeavesOut() = runBlocking {
        StubBackend.read {
            users.getValue(USER).active = false
            users["gast"] = User("gast", "pw", "user", null, approved = false)
        }
        assertEquals(listOf(
            AdminUser(USER, "user", "anna@fenrelio.net", approved = true, active = false),
            AdminUser(ADMIN, "admin", "karl@fenrelio.net", approved = true, active = true),
            AdminUser("bernd", "user", "bernd@beispiel.de", approved = false, active = true),
            AdminUser("gast", "user", null, approved = false, active = true),
        ), ApiClient.getAdminUsers(token).getOrThrow())
    }
}
