/*
 * Pages wildlife sightings from ApiClient into Compose state, twenty per request. load resets
 * paging for a token and fetches the first page, while loadMore appends later pages until a short
 * page arrives. Both go through loadPage, which reads the shared token, offset and hasMore.
 * loadPiToken fills piToken apart from paging.
 */
package net.fenrelio.karlheinz.ui.wildlife

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.WildlifeSighting

class WildlifeViewModel : ViewModel() {

    val sightings: MutableState<List<WildlifeSighting>> = mutableStateOf<List<WildlifeSighting>>(emptyList())
    val isLoading: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf<String?>(null)

    private var offset = 0
    private var hasMore = true
    private var currentToken = ""
    // The page request in flight; load cancels it before starting over.
    private var pageJob: Job? = null
    val piToken: MutableState<String?> = mutableStateOf<String?>(null)

    fun load(token: String) {
        pageJob?.cancel()
        currentToken = token
        offset = 0
        hasMore = true
        // Cleared before the first page so results for an old token are not kept.
        sightings.value = emptyList()
        loadPage()
    }

    fun loadMore() {
        // Skipping while a request runs keeps two pages from being fetched at one offset.
        if (!hasMore || isLoading.value) return
        loadPage()
    }

    private fun loadPage() {
        pageJob = viewModelScope.launch {
            isLoading.value = true
            error.value = null

            ApiClient.getWildlifeSightings(currentToken, 20, offset)
                .onSuccess { page ->
                    sightings.value = sightings.value + page
                    // For example, offset 0 with a page of 20 gives offset 20 and hasMore true; a
                    // page of 7 then gives 27 and ends paging.
                    offset += page.size
                    // A full page means there may be more to fetch
                    hasMore = page.size == 20
                }
                .onFailure { error.value = it.message }

            isLoading.value = false
        }
    }

    fun loadPiToken(token: String) {
        viewModelScope.launch {
            // A failure is shown in the token's dialog in place of the token.
            ApiClient.getWildlifePiToken(token)
                .onSuccess { piToken.value = it }
                .onFailure { piToken.value = "Fehler: ${it.message}" }
        }
    }
}
