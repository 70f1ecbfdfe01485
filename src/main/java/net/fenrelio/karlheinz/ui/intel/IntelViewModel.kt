/*
 * Runs an intel search through ApiClient and exposes its progress as Compose state: a loading
 * flag, the result list and an error message. Each search clears the old results and error before
 * the request starts, and the outcome then either fills results or sets the error.
 */
package net.fenrelio.karlheinz.ui.intel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.IntelItem

class IntelViewModel : ViewModel() {

    val loading = mutableStateOf(false)
    val results = mutableStateOf<List<IntelItem>>(emptyList())
    val error   = mutableStateOf<String?>(null)

    fun search(token: String, query: String, sources: List<String>) {
        // A blank query is ignored, and the previous state is left untouched.
        if (query.isBlank()) return
        loading.value = true
        error.value   = null
        results.value = emptyList()
        viewModelScope.launch {
            ApiClient.searchIntel(token, query, sources)
                .onSuccess { loading.value = false; results.value = it }
                .onFailure { loading.value = false; error.value = it.message }
        }
    }
}
