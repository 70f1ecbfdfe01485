/*
 * Backs a system screen. load fetches system data and the changelog, triggerSelfImprove posts to
 * the self-improve endpoint, and PIN-guarded actions pass through a fixed sequence. In that
 * sequence, requestAction opens the step, the UI fills authPin, confirmAction posts with that PIN,
 * and cancelAction closes it; confirmAction also calls cancelAction on success. Every field is
 * Compose state set from viewModelScope coroutines, with blocking OkHttp calls moved to
 * Dispatchers.IO.
 */
package net.fenrelio.karlheinz.ui.system

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.fenrelio.karlheinz.data.API_BASE
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.ChangelogEntry
import net.fenrelio.karlheinz.data.SystemData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SystemViewModel : ViewModel() {
    var systemData by mutableStateOf<SystemData?>(null)
    var changelog by mutableStateOf<List<ChangelogEntry>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var selfImproveRunning by mutableStateOf(false)
    var selfImproveMsg by mutableStateOf<String?>(null)
    // Non-null while the PIN step of pendingAction is open; holds the backend's message after a
    // refused PIN.
    var authError by mutableStateOf<String?>(null)
    var authPin by mutableStateOf("")
    var pendingAction by mutableStateOf<String?>(null)
    var actionMsg by mutableStateOf("")

    /**
     * Runs both fetches one after the other in one coroutine, so loading stays true until both
     * return. A changelog failure is ignored and keeps the old list, and error reflects only the
     * system-data call.
     */
    fun load(token: String) {
        viewModelScope.launch {
            loading = true
            error = null
            ApiClient.getSystemData(token).onSuccess { systemData = it }.onFailure { error = it.message }
            ApiClient.getChangelog(token).onSuccess { changelog = it }
            loading = false
        }
    }

    fun refresh(token: String) = load(token)

    /** Opens the PIN step for [action] ("upgrade" or "restart"). */
    fun requestAction(action: String) {
        pendingAction = action
        authPin = ""
        // Empty rather than null, so the step opens without a message.
        authError = ""
        actionMsg = ""
    }

    fun cancelAction() {
        pendingAction = null
        authPin = ""
        // Clearing this together with pendingAction closes the PIN step, and the typed PIN is
        // wiped too.
        authError = null
    }

    /** Posts [action] with the typed PIN; a refused PIN keeps the step open with the backend's message. */
    fun confirmAction(token: String, action: String) {
        viewModelScope.launch {
            // The PIN is read from authPin when the request is built, so the UI must have written
            // it first. action goes into the URL path as given.
            val req = Request.Builder()
                .url("$API_BASE/api/system/$action")
                .header("Authorization", ApiClient.authHeader(token))
                .post(buildJsonObject { put("pin", authPin) }.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                val (ok, body) = withContext(Dispatchers.IO) {
                    // use closes the response once the body is read. A missing body becomes an
                    // empty object, while a non-JSON or non-object body throws and is caught
                    // below.
                    ApiClient.http.newCall(req).execute().use { resp ->
                        resp.isSuccessful to Json.parseToJsonElement(resp.body?.string() ?: "{}").jsonObject
                    }
                }
                if (ok) {
                    // cancelAction runs first because it clears authError and pendingAction, which
                    // closes the step before the success message is set.
                    cancelAction()
                    actionMsg = body["message"]?.jsonPrimitive?.contentOrNull ?: "OK"
                } else {
                    authError = body["detail"]?.jsonPrimitive?.contentOrNull ?: "Fehler"
                }
            } catch (e: Exception) {
                authError = "Fehler: ${e.message ?: e::class.simpleName}"
            }
        }
    }

    fun triggerSelfImprove(token: String) {
        viewModelScope.launch {
            selfImproveRunning = true
            selfImproveMsg = null
            try {
                // Nutze raw client call
                val client = ApiClient.http
                val req = Request.Builder()
                    .url("$API_BASE/api/self-improve")
                    .header("Authorization", "Bearer $token")
                    .post("{}".toRequestBody("application/json".toMediaType()))
                    .build()
                // Blocking call, kept off the main thread; only the status is read, so the response
                // is closed there at once.
                val resp = withContext(Dispatchers.IO) { client.newCall(req).execute().also { it.close() } }
                // Only the status is needed, and it can still be read after close; for example, a
                // 403 reply yields "Fehler: 403".
                selfImproveMsg = if (resp.isSuccessful) "Selbstoptimierung gestartet" else "Fehler: ${resp.code}"
            } catch (e: Exception) {
                selfImproveMsg = "Fehler: ${e.message ?: e::class.simpleName ?: "Unbekannt"}"
            }
            // Reached after success and after a caught exception, so the running flag is reset in
            // both cases.
            selfImproveRunning = false
        }
    }
}
