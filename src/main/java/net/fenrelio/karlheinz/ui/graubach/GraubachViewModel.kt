/*
 * Holds one backend state snapshot, plus loading and error flags, as Compose state filled by load.
 * startAutoRefresh runs one polling loop that calls load every 30 seconds. Each action sends its
 * change through ApiClient, then calls load to refresh the snapshot.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient

/**
 * ViewModel for the Graubach view. Pulls a single state snapshot
 * from the backend and offers toggle/set actions.
 */
class GraubachViewModel : ViewModel() {
    val state: MutableState<ApiClient.GraubachState?> = mutableStateOf(null)
    val loading: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf(null)

    private var autoRefreshJob: Job? = null
    private var lastToken: String = ""

    fun startAutoRefresh(token: String) {
        // Calling again with the same token while the loop runs does nothing; a new token cancels
        // the old loop and starts another.
        if (token == lastToken && autoRefreshJob?.isActive == true) return
        lastToken = token
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (isActive) {
                // load starts its own coroutine and returns at once, so the 30-second delay counts
                // from when the request starts.
                load(token)
                delay(30_000)
            }
        }
    }

    fun load(token: String) {
        viewModelScope.launch {
            loading.value = true
            // A failure keeps the last successful snapshot in state and shows only its own
            // message.
            error.value = null
            ApiClient.getGraubachState(token)
                .onSuccess { state.value = it }
                .onFailure { error.value = it.message }
            loading.value = false
        }
    }

    fun togglePlug(token: String, name: String, currentlyOn: Boolean) {
        viewModelScope.launch {
            ApiClient.setSteckdose(token, name, !currentlyOn)
            load(token)
        }
    }

    fun setTarget(token: String, room: String, target: Float) {
        viewModelScope.launch {
            ApiClient.setThermoTarget(token, room, target)
            load(token)
        }
    }

    fun goatCommand(token: String, action: String) {
        viewModelScope.launch {
            ApiClient.setGoatAction(token, action)
            // Unlike the other actions, this one reloads 1.5 seconds after the command rather than
            // immediately.
            delay(1_500)
            load(token)
        }
    }
}
