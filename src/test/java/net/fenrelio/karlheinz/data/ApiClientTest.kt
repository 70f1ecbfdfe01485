package net.fenrelio.karlheinz.data

import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.ADMIN_PASSWORD
import net.fenrelio.karlheinz.BuildConfig
import net.fenrelio.karlheinz.USER
import net.fenrelio.karlheinz.USER_PASSWORD
import net.fenrelio.karlheinz.stubs.StubBackend
import net.fenrelio.karlheinz.stubs.b
import net.fenrelio.karlheinz.stubs.brief
import net.fenrelio.karlheinz.stubs.objs
import net.fenrelio.karlheinz.stubs.s
import net.fenrelio.karlheinz.stubs.with
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** One test per group of ApiClient calls, against the stand-in. */
class ApiClientTest {
    private lateinit var user: String
    private lateinit var admin: String

    @Before fun setUp() {
        StubBackend.start()
        StubBackend.reset()
        user = StubBackend.tokenFor(USER)
        admin = StubBackend.tokenFor(ADMIN)
    }

    private fun <T> Result<T>.error() = exceptionOrNull()?.message

    @Test fun auth() = runBlocking {
        val login = ApiClient.login(ADMIN, ADMIN_PASSWORD).getOrThrow()
        assertEquals(ADMIN to "admin", login.username to login.role)
        assertEquals(ADMIN, StubBackend.read { tokens[login.token] })
        assertEquals("Benutzername oder Passwort falsch", ApiClient.login(USER, "falsch").error())
        assertEquals("HTTP 401", ApiClient.getTasks("").error())
    }

    @Test fun sessionsAndHistory() = runBlocking {
        val session = ApiClient.createSession(user, "Urlaub")!!
        val ws = ChatWebSocket(user).apply { connect() }
        ws.send("Wohin im Juli?", session.id)
        val reply = withTimeout(5_000) { ws.events.filterIsInstance<WsEvent.StreamEnd>().first() }.text
        ws.disconnect()
        assertEquals(listOf("Urlaub", "Einkaufsliste"), ApiClient.getSessions(user).map { it.title })
        assertEquals(listOf(HistoryMessage("user", "Wohin im Juli?"), HistoryMessage("assistant", reply)),
            ApiClient.getHistory(user, session.id))
        assertTrue(ApiClient.deleteSession(user, session.id))
        assertFalse(StubBackend.read { session.id in sessions })
    }

    @Test fun dashboardBriefAndStandup() = runBlocking {
        val d = ApiClient.getDashboard(user).getOrThrow()
        assertEquals(StubBackend.read { dashboard.objs("calendar").map { it.s("summary") } }, d.calendar.map { it.summary })
        assertEquals(2, d.gmail.count { !it.isRead })
        assertEquals(listOf("KH-104"), d.blockers.map { it.key })
        assertEquals(listOf("KH-105"), d.jira.filter { it.idle }.map { it.key })
        assertEquals(SprintData(todo = 2, inProgress = 1, done = 1, total = 5), d.sprint)
        assertEquals(6f, d.focusHours)
        assertEquals(StubBackend.read { brief(USER) }, ApiClient.getDashboardBrief(user).getOrThrow())
        val standup = ApiClient.postStandup(user).getOrThrow()
        assertEquals(listOf(standup), StubBackend.read { standups })
    }

    @Test fun tasks() = runBlocking {
        assertEquals(listOf("t1", "t2", "t3", "t4"), ApiClient.getTasks(user).getOrThrow().map { it.id })
        ApiClient.updateTask(user, "t1", true).getOrThrow()
        assertEquals(true, StubBackend.read { tasks.first { it.s("id") == "t1" }.b("done") })
        ApiClient.triggerTaskRefresh(user)
        val added = ApiClient.getTasks(user).getOrThrow().drop(4)
        assertEquals(listOf("KH-102", "KH-104", "KH-105"), added.map { it.key })
        assertEquals("jira", added.first().source)
    }

    @Test fun intel() = runBlocking {
        val items = ApiClient.searchIntel(user, "Kotlin", listOf("hackernews", "nvd", "xyz")).getOrThrow()
        assertEquals(listOf(
            IntelItem("hackernews", "Show HN: Ein Kotlin-Server in 100 Zeilen", "https://news.ycombinator.com/item?id=1001",
                "Minimaler HTTP-Server mit Kotlin", "2025-06-09", "jdoe", 312),
            IntelItem("nvd", "CVE-2025-2222 Kotlin Ktor", "https://nvd.nist.gov/vuln/detail/CVE-2025-2222",
                "Header-Injection im Kotlin-Framework Ktor", "2025-06-05", null, 6),
            IntelItem("xyz", "(kein Titel)", error = "Unbekannte Quelle: xyz"),
        ), items)
    }

    @Test fun inbox() = runBlocking {
        val inbox = ApiClient.getStratoInbox(user).getOrThrow()
        assertEquals(listOf("501" to false, "502" to false, "503" to true), inbox.map { it.id to it.isRead })
        assertEquals(StubBackend.read { mails[0].s("body")!!.take(80) }, inbox[0].snippet)
        ApiClient.archiveStratoMail(user, "502").getOrThrow()
        assertEquals(listOf("501", "503") to listOf("502"), StubBackend.read { mails.map { it.s("uid") } to archivedMails.map { it.s("uid") } })
    }

    @Test fun proposals() = runBlocking {
        assertEquals(listOf("p1" to "pending", "p2" to "pending", "p3" to "approved", "p4" to "rejected"),
            ApiClient.getProposals(user).getOrThrow().map { it.id to it.status })
        ApiClient.reviewProposal(user, "p1", "approve", "passt").getOrThrow()
        assertEquals("approved" to "passt", StubBackend.read { proposals[0].let { it.s("status") to it.s("comment") } })
    }

    @Test fun adminUsers() = runBlocking {
        assertEquals("HTTP 403", ApiClient.getAdminUsers(user).error())
        assertEquals(listOf(USER to true, ADMIN to true, "bernd" to false), ApiClient.getAdminUsers(admin).getOrThrow().map { it.username to it.approved })
        ApiClient.approveUser(admin, "bernd").getOrThrow()
        assertTrue(StubBackend.read { users.getValue("bernd").approved })
        val password = ApiClient.resetUserPassword(admin, USER).getOrThrow()
        assertEquals(password, StubBackend.read { users.getValue(USER).password })
        ApiClient.deleteUser(admin, "bernd").getOrThrow()
        assertFalse(StubBackend.read { "bernd" in users })
    }

    @Test fun systemAndChangelog() = runBlocking {
        val system = ApiClient.getSystemData(admin).getOrThrow()
        assertEquals(Runtime.getRuntime().availableProcessors(), system.cpuCount)
        assertEquals(StubBackend.read { services.toMap() }, system.services)
        assertTrue(system.memTotalGb > 0f && system.diskPercent > 0f)
        val changelog = ApiClient.getChangelog(user).getOrThrow()
        assertEquals(listOf("Version 1.4.0", "Version 1.3.0", "Version 1.2.0"), changelog.map { it.title })
        assertEquals(listOf("Graubach-Steuerung"), changelog[2].items)
    }

    @Test fun wildlife() = runBlocking {
        val page = ApiClient.getWildlifeSightings(admin, limit = 4, offset = 1).getOrThrow()
        assertEquals(listOf(44, 43, 42, 41), page.map { it.id })
        assertEquals(listOf("Fuchs", "Dachs", null, "Reh"), page.map { it.animalType })
        assertEquals("$API_BASE/api/wildlife/image/44", page[0].imageUrl)
        assertEquals(32, ApiClient.getWildlifePiToken(admin).getOrThrow().length)
    }

    @Test fun apiKeys() = runBlocking {
        assertEquals(ApiKeyStatus(false, "shared", null, true), ApiClient.getApiKeyStatus(user).getOrThrow())
        assertEquals("Ungültiger API-Key: erwartet 'sk-…' mit mindestens 20 Zeichen", ApiClient.saveApiKey(user, "abc").error())
        ApiClient.saveApiKey(user, "sk-ant-anna-0123456789").getOrThrow()
        assertEquals("sk-ant-anna-0123456789", StubBackend.read { apiKeys[USER] })
        assertEquals(ApiKeyStatus(true, "own", "sk-ant-…6789", true), ApiClient.getApiKeyStatus(user).getOrThrow())
        ApiClient.deleteApiKey(user).getOrThrow()
        assertFalse(StubBackend.read { USER in apiKeys })
    }

    @Test fun requests() = runBlocking {
        assertEquals(listOf(1 to "pending", 2 to "pending", 3 to "denied"), ApiClient.getRequests(admin).getOrThrow().map { it.id to it.status })
        ApiClient.approveRequest(admin, 1, "willkommen").getOrThrow()
        ApiClient.denyRequest(admin, 2).getOrThrow()
        assertEquals("Anfrage wurde bereits entschieden (denied)", ApiClient.denyRequest(admin, 3).error())
        assertEquals(listOf("approved", "denied"), StubBackend.read { requests.take(2).map { it.s("status") } })
        assertTrue(StubBackend.read { users.getValue("clara").approved })
    }

    @Test fun notifications() = runBlocking {
        val all = ApiClient.getNotifications(user).getOrThrow()
        assertEquals(listOf("Daily Standup", "KH-104 blockiert"), all.map { it.title })
        assertEquals(mapOf("event" to "Daily Standup"), all[0].payload)
        assertEquals(listOf(all[1]), ApiClient.getNotifications(user, since = "2025-06-10T07:30:00Z").getOrThrow())
        ApiClient.sendTestNotification(user).getOrThrow()
        ApiClient.markNotificationRead(user, all[0].id).getOrThrow()
        assertEquals(listOf(true, false, false), StubBackend.read { notificationsOf(USER).map { it.b("read") } })
        ApiClient.clearNotifications(user).getOrThrow()
        assertTrue(StubBackend.read { notificationsOf(USER).isEmpty() })
    }

    @Test fun face() = runBlocking {
        assertEquals(listOf(FacePerson("Anna", 3), FacePerson("Karl", 5)), ApiClient.getFacePersons(admin).getOrThrow())
        ApiClient.registerFace(admin, "Eva", byteArrayOf(1, 2, 3)).getOrThrow()
        ApiClient.deleteFacePerson(admin, "Karl").getOrThrow()
        assertEquals(mapOf("Anna" to 3, "Eva" to 1), StubBackend.read { faces.toMap() })
    }

    @Test fun graubach() = runBlocking {
        val before = ApiClient.getGraubachState(user).getOrThrow()
        assertEquals(ApiClient.ThermoRoom("Bad", 22f, 23f, "auto"), before.rooms[1])
        assertEquals(listOf(true, false, true), before.steckdosen.map { it.an })
        assertEquals("248", before.bmsData["load_w"])
        assertEquals("DOCKED", before.goatStatus?.status)
        assertEquals(listOf("hof", "stall"), before.cameras.map { it.slug })
        ApiClient.setSteckdose(user, "Gewächshaus", true).getOrThrow()
        ApiClient.setThermoTarget(user, "Bad", 19.5f).getOrThrow()
        ApiClient.setGoatAction(user, "start").getOrThrow()
        assertEquals(19.5, StubBackend.read { room("Bad")!!.target }, 0.0)
        val after = ApiClient.getGraubachState(user).getOrThrow()
        assertEquals("698", after.bmsData["load_w"])
        assertEquals("CLEANING", after.goatStatus?.status)
    }

    @Test fun updateCheck() = runBlocking {
        assertEquals(UpdateChecker.UpdateInfo(7, "1.4.0"), UpdateChecker.checkForUpdate(user).getOrThrow())
        StubBackend.read { app = app.with("version_code" to BuildConfig.VERSION_CODE) }
        assertNull(UpdateChecker.checkForUpdate(user).getOrThrow())
    }
}
