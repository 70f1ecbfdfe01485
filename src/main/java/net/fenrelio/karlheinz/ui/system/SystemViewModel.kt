package net.fenrelio.karlheinz.ui.system

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenrelio.karlheinz.data.API_BASE
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.ChangelogEntry
import net.fenrelio.karlheinz.data.SystemData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SystemViewModel : ViewModel() {
    var systemData by mutableStateOf<SystemData?>(null)
    var changelog by mutableStateOf<List<ChangelogEntry>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var selfImproveRunning by mutableStateOf(false)
    var selfImproveMsg by mutableStateOf<String?>(null)

    fun load(token: String) {
        viewModelScope.launch {
            loading = true
            error = null
            // The two requests run one after the other. The error text reflects only the system
            // data call; a failed changelog call leaves the previous list in place.
            ApiClient.getSystemData(token).onSuccess { systemData = it }.onFailure { error = it.message }
            ApiClient.getChangelog(token).onSuccess { changelog = it }
            // Cleared only after both calls have returned.
            loading = false
        }
    }

    fun triggerSelfImprove(token: String) {
        viewModelScope.launch {
            selfImproveRunning = true
            selfImproveMsg = null
            try {
                // Nutze raw client call
                val client = net.fenrelio.karlheinz.data.ApiClient.http
                val req = okhttp3.Request.Builder()
                    .url("$API_BASE/api/self-improve")
                    .header("Authorization", "Bearer $token")
                    .post("{}".toRequestBody("application/json".toMediaType()))
                    .build()
                // Blocking call, kept off the main thread
                val resp = withContext(Dispatchers.IO) { client.newCall(req).execute() }
                // Any non-2xx status is shown with its code, e.g. 403 gives "Fehler: 403".
                selfImproveMsg = if (resp.isSuccessful) "Selbstoptimierung gestartet" else "Fehler: ${resp.code}"
            } catch (e: Exception) {
                // Falls back to the exception class name when there is no message, and to
                // "Unbekannt" if that is null too.
                selfImproveMsg = "Fehler: ${e.message ?: e::class.simpleName ?: "Unbekannt"}"
            }
            // Reached after both a response and a caught exception, so the running flag is reset
            // either way.
            selfImproveRunning = false
        }
    }
}
