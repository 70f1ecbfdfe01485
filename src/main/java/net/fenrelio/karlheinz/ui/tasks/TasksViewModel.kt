/*
 * Holds a task list as Compose state and fills it from ApiClient in viewModelScope, so pending
 * calls end when the view model is cleared. load wraps a fetch in the loading and error flags.
 * refresh asks the server to refresh, then refetches. toggleDone flips a task locally before
 * sending the change.
 */
package net.fenrelio.karlheinz.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.Task

class TasksViewModel : ViewModel() {

    val tasks: MutableState<List<Task>> = mutableStateOf(emptyList())
    val loading: MutableState<Boolean> = mutableStateOf(false)
    val refreshing: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf(null)

    fun load(token: String) {
        // A second load while one is in flight returns at once, so load calls never overlap.
        if (loading.value) return
        loading.value = true
        error.value = null
        viewModelScope.launch {
            ApiClient.getTasks(token).fold(
                onSuccess = { loading.value = false; tasks.value = it },
                onFailure = { loading.value = false; error.value = it.message },
            )
        }
    }

    fun refresh(token: String) {
        refreshing.value = true
        viewModelScope.launch {
            ApiClient.triggerTaskRefresh(token)
            // Runs only after triggerTaskRefresh returns, so the fetch comes after the trigger.
            ApiClient.getTasks(token).fold(
                onSuccess = { refreshing.value = false; tasks.value = it },
                onFailure = { refreshing.value = false },
            )
        }
    }

    fun toggleDone(token: String, task: Task) {
        val newDone = !task.done
        // Optimistic update
        tasks.value = tasks.value.map { if (it.id == task.id) it.copy(done = newDone) else it }
        viewModelScope.launch {
            // On failure, the task with this id is set back in the current list, so changes made
            // to other tasks in the meantime are kept.
            ApiClient.updateTask(token, task.id, newDone).onFailure {
                // Revert on error
                tasks.value = tasks.value.map { if (it.id == task.id) it.copy(done = !newDone) else it }
            }
        }
    }
}
