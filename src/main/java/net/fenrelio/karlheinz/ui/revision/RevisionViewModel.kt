/*
 * Holds the state for a screen of proposals under review. load fetches them and review sends a
 * decision for one, each in its own coroutine on viewModelScope. Results go into Compose states
 * that the UI reads. After a successful review, only the matching item's status is changed in the
 * local list; the list is not reloaded.
 */
package net.fenrelio.karlheinz.ui.revision

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.Proposal

class RevisionViewModel : ViewModel() {

    private val _loading = mutableStateOf(false)
    val loading: MutableState<Boolean> get() = _loading

    private val _proposals = mutableStateOf<List<Proposal>>(emptyList())
    val proposals: MutableState<List<Proposal>> get() = _proposals

    private val _error = mutableStateOf<String?>(null)
    val error: MutableState<String?> get() = _error

    private val _actionLoading = mutableStateOf<String?>(null) // proposal ID being processed
    val actionLoading: MutableState<String?> get() = _actionLoading

    /**
     * Sets loading and clears the old error before the coroutine starts, so the UI reacts at once.
     * Both outcomes reset loading, and a failure keeps the previous list.
     */
    fun load(token: String) {
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            ApiClient.getProposals(token).onSuccess { list ->
                _loading.value = false
                _proposals.value = list
            }.onFailure { e ->
                _loading.value = false
                _error.value = e.message ?: "Fehler"
            }
        }
    }

    fun review(token: String, id: String, decision: String, comment: String = "") {
        // Only one id is held, so a second review started meanwhile replaces the marker, and
        // whichever call finishes first clears it.
        _actionLoading.value = id
        viewModelScope.launch {
            ApiClient.reviewProposal(token, id, decision, comment).onSuccess {
                _actionLoading.value = null
                // Update local state
                _proposals.value = _proposals.value.map { p ->
                    if (p.id == id) p.copy(status = decision) else p
                }
            }.onFailure { e ->
                // On failure the list keeps its previous decision; the marker is cleared and the
                // error shown.
                _actionLoading.value = null
                _error.value = e.message ?: "Fehler"
            }
        }
    }
}
