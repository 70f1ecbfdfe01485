/*
 * Keeps Compose state for a list of face persons and runs ApiClient calls in viewModelScope to
 * load, delete and register them. Each call writes its result or failure message back into these
 * shared fields, and a successful registration calls load to refresh the list.
 */
package net.fenrelio.karlheinz.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.FacePerson

class FaceViewModel : ViewModel() {
    val loading: MutableState<Boolean> = mutableStateOf(false)
    val persons: MutableState<List<FacePerson>> = mutableStateOf<List<FacePerson>>(emptyList())
    val error: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Set to "loading" while a registration runs, then "ok" or the failure message; starts as
     * null.
     */
    val registerState: MutableState<String?> = mutableStateOf<String?>(null)

    fun load(token: String) {
        loading.value = true
        error.value = null
        viewModelScope.launch {
            ApiClient.getFacePersons(token)
                .onSuccess { loading.value = false; persons.value = it }
                .onFailure { loading.value = false; error.value = it.message }
        }
    }

    /**
     * On success, drops every entry with that name from the local list instead of reloading;
     * loading is never touched here.
     */
    fun delete(token: String, name: String) {
        viewModelScope.launch {
            ApiClient.deleteFacePerson(token, name)
                .onSuccess { persons.value = persons.value.filter { it.name != name } }
                .onFailure { error.value = it.message }
        }
    }

    fun register(token: String, name: String, imageBytes: ByteArray) {
        registerState.value = "loading"
        viewModelScope.launch {
            ApiClient.registerFace(token, name, imageBytes)
                .onSuccess { registerState.value = "ok"; load(token) }
                .onFailure { registerState.value = it.message }
        }
    }
}
