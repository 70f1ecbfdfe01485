/*
 * Keeps the access-request list and runs loading, approving and denying against ApiClient,
 * exposing Compose state that the UI reads. load fills requests or error, with isLoading blocking
 * overlapping loads. approve and deny set actionInProgress to the request id, call the server,
 * update only that entry's status on success, report through onResult and then clear the id.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.AccessRequest
import net.fenrelio.karlheinz.data.ApiClient

class RequestsViewModel : ViewModel() {

    val requests = mutableStateOf<List<AccessRequest>>(emptyList())

    val isLoading = mutableStateOf(false)

    val error = mutableStateOf<String?>(null)

    /** ID of the request currently being acted upon. */
    val actionInProgress = mutableStateOf<Int?>(null)

    /**
     * Lädt die Zugangsanfragen.
     */
    fun load(token: String) {
        // A call made while a load is still running returns at once, so only one fetch runs at a
        // time.
        if (isLoading.value) return
        isLoading.value = true
        // Clears the previous message so an old error is not shown during the reload.
        error.value = null
        viewModelScope.launch {
            ApiClient.getRequests(token)
                .onSuccess { requests.value = it }
                .onFailure { error.value = it.message }
            // Reached after either result branch, so the next load can start.
            isLoading.value = false
        }
    }

    /**
     * Genehmigt eine Anfrage.
     * Aktualisiert anschließend die lokale Liste.
     */
    fun approve(token: String, id: Int, note: String, onResult: (Boolean, String?) -> Unit) {
        // Holds one id only, so starting another action replaces it.
        actionInProgress.value = id
        viewModelScope.launch {
            ApiClient.approveRequest(token, id, note)
                .onSuccess {
                    // Update request status locally
                    requests.value = requests.value.map { req ->
                        if (req.id == id) req.copy(status = "approved") else req
                    }
                    onResult(true, null)
                }
                .onFailure { onResult(false, it.message) }
            // Cleared only after onResult has run.
            actionInProgress.value = null
        }
    }

    /**
     * Lehnt eine Anfrage ab.
     */
    fun deny(token: String, id: Int, note: String, onResult: (Boolean, String?) -> Unit) {
        actionInProgress.value = id
        viewModelScope.launch {
            ApiClient.denyRequest(token, id, note)
                .onSuccess {
                    requests.value = requests.value.map { req ->
                        if (req.id == id) req.copy(status = "denied") else req
                    }
                    onResult(true, null)
                }
                .onFailure { onResult(false, it.message) }
            actionInProgress.value = null
        }
    }
}
