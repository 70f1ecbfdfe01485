/*
 * Holds dashboard screen state as Compose observable values and fills it from three independent
 * network calls launched in the view model's scope. Each call sets its loading flag before
 * starting and clears it when the call finishes, then stores either the result or an error
 * message.
 */
package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.DashboardData

class DashboardViewModel : ViewModel() {

    val loading: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf<String?>(null)
    val data: MutableState<DashboardData?> = mutableStateOf<DashboardData?>(null)
    val briefLoading: MutableState<Boolean> = mutableStateOf(false)
    val briefText: MutableState<String?> = mutableStateOf<String?>(null)
    val standupLoading: MutableState<Boolean> = mutableStateOf(false)
    val standupText: MutableState<String?> = mutableStateOf<String?>(null)

    fun load(token: String) {
        // Repeated calls are ignored while a load is running; loadBrief and triggerStandup have no
        // such guard.
        if (loading.value) return
        loading.value = true
        // Data from an earlier load stays visible during a reload; only the error is cleared.
        error.value   = null
        viewModelScope.launch {
            ApiClient.getDashboard(token)
                .onSuccess { loading.value = false; data.value = it }
                .onFailure { loading.value = false; error.value = it.message }
        }
    }

    fun loadBrief(token: String) {
        briefLoading.value = true; briefText.value = null
        viewModelScope.launch {
            // A failure is written into briefText itself with a "Fehler: " prefix, so the UI gets
            // plain text for both outcomes.
            ApiClient.getDashboardBrief(token)
                .onSuccess { briefLoading.value = false; briefText.value = it }
                .onFailure { briefLoading.value = false; briefText.value = "Fehler: ${it.message}" }
        }
    }

    fun triggerStandup(token: String) {
        standupLoading.value = true; standupText.value = null
        viewModelScope.launch {
            // Like loadBrief, the result or the prefixed error message lands in the same text
            // field.
            ApiClient.postStandup(token)
                .onSuccess { standupLoading.value = false; standupText.value = it }
                .onFailure { standupLoading.value = false; standupText.value = "Fehler: ${it.message}" }
        }
    }
}
