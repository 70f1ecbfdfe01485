/*
 * Keeps Compose-observable state for a message inbox. load fetches the list through ApiClient and
 * sets loading and error, while archive marks one id as busy and, on success, removes it from the
 * local list. Both run in viewModelScope.
 */
package net.fenrelio.karlheinz.ui.privat

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.StratoMessage

class PrivatViewModel : ViewModel() {
    val loading    = mutableStateOf(false)
    val messages   = mutableStateOf<List<StratoMessage>>(emptyList())
    val error      = mutableStateOf<String?>(null)
    val archivingId = mutableStateOf<String?>(null)

    fun load(token: String) {
        // The error is reset on each call, and messages keep their old contents until a fetch
        // succeeds.
        loading.value = true; error.value = null
        viewModelScope.launch {
            ApiClient.getStratoInbox(token)
                .onSuccess { list ->
                    loading.value  = false
                    messages.value = list
                }
                .onFailure { e ->
                    loading.value = false; error.value = e.message
                }
        }
    }

    fun archive(token: String, id: String) {
        // Only one id is held, so a second archive overwrites it and whichever call finishes first
        // clears it.
        archivingId.value = id
        viewModelScope.launch {
            ApiClient.archiveStratoMail(token, id)
                .onSuccess {
                    archivingId.value = null
                    // Drop the archived message from the local list
                    messages.value = messages.value.filter { it.id != id }
                }
                .onFailure { archivingId.value = null }
        }
    }
}
