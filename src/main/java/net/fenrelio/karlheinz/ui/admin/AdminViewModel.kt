/*
 * Holds Compose-observable state for an admin user list and runs each admin action as a coroutine
 * in viewModelScope against ApiClient, handling its Result with onSuccess and onFailure. load
 * fills users. The other four actions set actionUser for the duration of the call and clear it on
 * either outcome. On success they patch the local list rather than reloading it. Every call needs
 * the caller's token.
 */
package net.fenrelio.karlheinz.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.AdminUser
import net.fenrelio.karlheinz.data.ApiClient

// ── ViewModel ─────────────────────────────────────────────────────────────────

class AdminViewModel : ViewModel() {
    val loading            = mutableStateOf(false)
    val users              = mutableStateOf<List<AdminUser>>(emptyList())
    val error              = mutableStateOf<String?>(null)
    /**
     * A single value, so it reflects the most recently started action.
     */
    val actionUser         = mutableStateOf<String?>(null)  // username being acted upon
    val resetPasswordResult = mutableStateOf<String?>(null) // shown after reset

    fun load(token: String) {
        // Clearing error before the request keeps an earlier message from showing during a retry.
        loading.value = true; error.value = null
        viewModelScope.launch {
            ApiClient.getAdminUsers(token)
                .onSuccess { loading.value = false; users.value = it }
                .onFailure { loading.value = false; error.value = it.message }
        }
    }

    fun approve(token: String, username: String) {
        actionUser.value = username
        viewModelScope.launch {
            ApiClient.approveUser(token, username)
                .onSuccess {
                    actionUser.value = null
                    // Rebuilds the list with copy(approved = true) for matching entries, so the UI
                    // updates without another load.
                    users.value = users.value.map { if (it.username == username) it.copy(approved = true) else it }
                }
                .onFailure { actionUser.value = null }
        }
    }

    fun delete(token: String, username: String) {
        actionUser.value = username
        viewModelScope.launch {
            ApiClient.deleteUser(token, username)
                .onSuccess {
                    actionUser.value = null
                    // Removes every entry whose username matches.
                    users.value = users.value.filter { it.username != username }
                }
                .onFailure { actionUser.value = null }
        }
    }

    fun changeRole(token: String, username: String, role: String) {
        actionUser.value = username
        viewModelScope.launch {
            ApiClient.changeRole(token, username, role)
                .onSuccess {
                    actionUser.value = null
                    // Only the matching entry gets the new role string.
                    users.value = users.value.map { if (it.username == username) it.copy(role = role) else it }
                }
                .onFailure { actionUser.value = null }
        }
    }

    fun resetPassword(token: String, username: String) {
        actionUser.value = username
        viewModelScope.launch {
            ApiClient.resetUserPassword(token, username)
                .onSuccess { tmp ->
                    actionUser.value = null
                    // Failure sets neither this nor error, so only actionUser changes then.
                    resetPasswordResult.value = "Neues Passwort für $username: $tmp"
                }
                .onFailure { actionUser.value = null }
        }
    }
}
