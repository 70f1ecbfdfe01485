/*
 * Exposes the remote HTTP API as one singleton of suspend functions. Each function moves onto
 * Dispatchers.IO and hands its arguments to a matching blocking helper, which is either a ...Block
 * function or a callable ApiClient...Block object. Those helpers share the state kept here: the
 * OkHttpClient, the API_BASE root, the JSON media type, and the authHeader and enc helpers. Every
 * call except login takes a token string. Most calls report through Result, but some return a
 * plain list, a nullable value, a Boolean or nothing, so failure handling differs from call to
 * call.
 */
package net.fenrelio.karlheinz.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Read once when the file's top-level state is initialized. The system property karlheinz.api.base
 * wins when it is set, and the built-in default is used otherwise, so the property must be set
 * before the first API call to have any effect.
 */
val API_BASE: String = System.getProperty("karlheinz.api.base") ?: "https://api.taskapp.example"

object ApiClient {

    /**
     * One client is shared by every request. The 8 s connect timeout fails quickly on unreachable
     * hosts, and a response may pause up to 90 s between reads before the call fails. The 30 s
     * ping interval applies to HTTP/2 and WebSocket connections, and name resolution goes through
     * FallbackDns instead of the system default.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .dns(FallbackDns)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * Media type for the JSON request bodies built by the helpers, such as the PATCH body in
     * updateTaskBlock.
     */
    internal val JSON_MT: MediaType = "application/json".toMediaType()

    // ── Auth ────────────────────────────────────────────────────────────────────

    suspend fun login(username: String, password: String): Result<LoginResult> =
        withContext(Dispatchers.IO) { loginBlock(username, password) }

    // ── Sessions ────────────────────────────────────────────────────────────────

    suspend fun getSessions(token: String): List<ChatSession> =
        withContext(Dispatchers.IO) { getSessionsBlock(token) }

    /**
     * The default title is used when the caller passes none. The result is nullable rather than a
     * Result, so this call carries no error detail in its type.
     */
    suspend fun createSession(token: String, title: String = "Neues Gespräch"): ChatSession? =
        withContext(Dispatchers.IO) { createSessionBlock(token, title) }

    /**
     * The helper takes sessionId before token, the reverse of this method's order. The same swap
     * recurs in several calls below, so positional arguments must be checked against each helper's
     * signature.
     */
    suspend fun getHistory(token: String, sessionId: String): List<HistoryMessage> =
        withContext(Dispatchers.IO) { getHistoryBlock(sessionId, token) }

    /**
     * Reports the outcome as a Boolean rather than a Result.
     */
    suspend fun deleteSession(token: String, sessionId: String): Boolean =
        withContext(Dispatchers.IO) { deleteSessionBlock(sessionId, token) }

    // ── Dashboard ───────────────────────────────────────────────────────────────

    suspend fun getDashboard(token: String): Result<DashboardData> =
        withContext(Dispatchers.IO) { getDashboardBlock(token) }

    suspend fun getDashboardBrief(token: String): Result<String> =
        withContext(Dispatchers.IO) { getDashboardBriefBlock(token) }

    suspend fun postStandup(token: String): Result<String> =
        withContext(Dispatchers.IO) { postStandupBlock(token) }

    // ── Tasks ────────────────────────────────────────────────────────────────────

    suspend fun getTasks(token: String): Result<List<Task>> =
        withContext(Dispatchers.IO) { getTasksBlock(token) }

    suspend fun triggerTaskRefresh(token: String) {
        // The braces make this function return Unit and discard whatever the helper returns, so
        // callers get no outcome from a refresh.
        withContext(Dispatchers.IO) { triggerTaskRefreshBlock(token) }
    }

    /**
     * The order changes again here: the helper expects taskId, then token, then done.
     */
    suspend fun updateTask(token: String, taskId: String, done: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) { updateTaskBlock(taskId, token, done) }

    // ── Intelligence ────────────────────────────────────────────────────────────

    suspend fun searchIntel(token: String, query: String, sources: List<String>): Result<List<IntelItem>> =
        withContext(Dispatchers.IO) { searchIntelBlock(sources, query, token) }

    // ── Inbox ───────────────────────────────────────────────────────────────────

    suspend fun getStratoInbox(token: String): Result<List<StratoMessage>> =
        withContext(Dispatchers.IO) { getStratoInboxBlock(token) }

    suspend fun archiveStratoMail(token: String, id: String): Result<Unit> =
        withContext(Dispatchers.IO) { archiveStratoMailBlock(token, id) }

    // ── Proposals ───────────────────────────────────────────────────────────────

    suspend fun getProposals(token: String): Result<List<Proposal>> =
        withContext(Dispatchers.IO) { getProposalsBlock(token) }

    /**
     * Builds an ApiClientReviewProposalBlock from id, token, decision and comment, then invokes it
     * with (), which calls its invoke operator. The comment defaults to empty. resetUserPassword,
     * saveApiKey and registerFace use the same construct-then-invoke pattern.
     */
    suspend fun reviewProposal(token: String, id: String, decision: String, comment: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) { ApiClientReviewProposalBlock(id, token, decision, comment)() }

    // ── Admin ───────────────────────────────────────────────────────────────────

    suspend fun getAdminUsers(token: String): Result<List<AdminUser>> =
        withContext(Dispatchers.IO) { getAdminUsersBlock(token) }

    suspend fun approveUser(token: String, username: String): Result<Unit> =
        withContext(Dispatchers.IO) { approveUserBlock(username, token) }

    suspend fun deleteUser(token: String, username: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteUserBlock(username, token) }

    /**
     * Unlike the other admin calls, this one yields a String on success.
     */
    suspend fun resetUserPassword(token: String, username: String): Result<String> =
        withContext(Dispatchers.IO) { ApiClientResetUserPasswordBlock(username, token)() }

    suspend fun changeRole(token: String, username: String, role: String): Result<Unit> =
        withContext(Dispatchers.IO) { changeRoleBlock(username, token, role) }

    // ── System ──────────────────────────────────────────────────────────────────

    suspend fun getSystemData(token: String): Result<SystemData> =
        withContext(Dispatchers.IO) { getSystemDataBlock(token) }

    suspend fun getChangelog(token: String): Result<List<ChangelogEntry>> =
        withContext(Dispatchers.IO) { getChangelogBlock(token) }

    // ── Wildlife ────────────────────────────────────────────────────────────────

    suspend fun getWildlifeSightings(token: String, limit: Int = 20, offset: Int = 0): Result<List<WildlifeSighting>> =
        withContext(Dispatchers.IO) { getWildlifeSightingsBlock(limit, offset, token) }

    suspend fun getWildlifePiToken(token: String): Result<String> =
        withContext(Dispatchers.IO) { getWildlifePiTokenBlock(token) }

    // ── API-Schlüssel ────────────────────────────────────────────────────────────

    suspend fun getApiKeyStatus(token: String): Result<ApiKeyStatus> =
        withContext(Dispatchers.IO) { getApiKeyStatusBlock(token) }

    /**
     * Token comes first in this helper object's constructor, while the reviewProposal object takes
     * it second.
     */
    suspend fun saveApiKey(token: String, anthropicApiKey: String): Result<Unit> =
        withContext(Dispatchers.IO) { ApiClientSaveApiKeyBlock(token, anthropicApiKey)() }

    suspend fun deleteApiKey(token: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteApiKeyBlock(token) }

    // ── Approval Requests ────────────────────────────────────────────────────────

    suspend fun getRequests(token: String): Result<List<AccessRequest>> =
        withContext(Dispatchers.IO) { getRequestsBlock(token) }

    /**
     * The id is an Int here, while most other ids are Strings. The note defaults to empty, and the
     * helper takes id, token, note in that order, as denyRequest's helper does.
     */
    suspend fun approveRequest(token: String, id: Int, note: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) { approveRequestBlock(id, token, note) }

    suspend fun denyRequest(token: String, id: Int, note: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) { denyRequestBlock(id, token, note) }

    // ── Notifications ────────────────────────────────────────────────────────────

    suspend fun getNotifications(token: String, since: String? = null): Result<List<KhNotification>> =
        withContext(Dispatchers.IO) { getNotificationsBlock(since, token) }

    suspend fun markNotificationRead(token: String, id: String): Result<Unit> =
        withContext(Dispatchers.IO) { markNotificationReadBlock(id, token) }

    suspend fun clearNotifications(token: String): Result<Unit> =
        withContext(Dispatchers.IO) { clearNotificationsBlock(token) }

    suspend fun sendTestNotification(token: String): Result<Unit> =
        withContext(Dispatchers.IO) { sendTestNotificationBlock(token) }

    // ── Face Recognition ─────────────────────────────────────────────────────────

    suspend fun getFacePersons(token: String): Result<List<FacePerson>> =
        withContext(Dispatchers.IO) { getFacePersonsBlock(token) }

    suspend fun registerFace(token: String, name: String, imageBytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) { ApiClientRegisterFaceBlock(name, imageBytes, token)() }

    suspend fun deleteFacePerson(token: String, name: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteFacePersonBlock(name, token) }

    // ── Data classes ─────────────────────────────────────────────────────────────

    data class ThermoRoom(
        val room: String,
        val temperature: Float,
        val target: Float,
        val mode: String
    )

    data class Steckdose(
        val name: String,
        val topic: String,
        val an: Boolean
    )

    /**
     * Only available is required. Battery stays null and ageSeconds stays 0 when they are not
     * supplied, so a 0 can come from the default as well as from a real value.
     */
    data class GoatStatus(
        val available: Boolean,
        val status: String = "",
        val battery: Int? = null,
        val ageSeconds: Int = 0
    )

    data class CameraInfo(
        val name: String,
        val slug: String,
        val snapshot: String
    )

    /**
     * Every field has a default, so GraubachState() is an empty state with no rooms, Steckdose
     * entries, cameras or goat status, and with bmsAvailable set to false.
     */
    data class GraubachState(
        val rooms: List<ThermoRoom> = emptyList(),
        val steckdosen: List<Steckdose> = emptyList(),
        val bmsAvailable: Boolean = false,
        val bmsData: Map<String, String> = emptyMap(),
        val goatStatus: GoatStatus? = null,
        val cameras: List<CameraInfo> = emptyList()
    )

    // ── Graubach / Gehöft ────────────────────────────────────────────────────────

    suspend fun getGraubachState(token: String): Result<GraubachState> =
        withContext(Dispatchers.IO) { getGraubachStateBlock(token) }

    suspend fun setSteckdose(token: String, name: String, on: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) { setSteckdoseBlock(token, name, on) }

    /**
     * The target is passed through as a Float, for example 21.5f, with no range check at this
     * level.
     */
    suspend fun setThermoTarget(token: String, room: String, target: Float): Result<Unit> =
        withContext(Dispatchers.IO) { setThermoTargetBlock(token, room, target) }

    /**
     * The action is a free-form string handed on unchanged.
     */
    suspend fun setGoatAction(token: String, action: String): Result<Unit> =
        withContext(Dispatchers.IO) { setGoatActionBlock(token, action) }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    internal fun authHeader(token: String) = "Bearer $token"

    /**
     * Uses form encoding with UTF-8, so a space becomes '+' and reserved characters become percent
     * escapes; for example, "a b&c" turns into "a+b%26c".
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
