/*
 * Renders the button that carries out the pending approve or deny action. On click it reads the
 * request/action pair from actionDialog, closes the dialog, clears the note, and calls the view
 * model. The view model's result is then shown in a snackbar.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.AccessRequest

@Composable internal fun ActionButton(
    vm: RequestsViewModel, token: String, scope: CoroutineScope,
    action: String,
    actionDialog: MutableState<Pair<AccessRequest, String>?>,
    noteInput: MutableState<String>,
    snackbarHostState: SnackbarHostState,
) {
    // Keyed on vm, token and scope so the lambda never calls with an outdated token. actionDialog
    // and noteInput are read through .value at click time, so they need no key.
    val onClick = remember(vm, token, scope) {
        click@{
            // Nothing to do when no request is selected
            val (req, act) = actionDialog.value ?: return@click
            // The pair is already held in req and act, so clearing it here closes the dialog at
            // once, before the request finishes.
            actionDialog.value = null
            // Surrounding blanks are dropped, so "  ok " is sent as "ok" and an all-blank note is
            // sent as "".
            val note = noteInput.value.trim()
            noteInput.value = ""
            // The branch follows act from the dialog, not the action parameter. Any value other
            // than "approve" leads to deny. showSnackbar suspends, so it is launched in scope.
            if (act == "approve") vm.approve(token, req.id, note) { ok, err ->
                scope.launch { snackbarHostState.showSnackbar(if (ok) "Freigegeben" else "Fehler: $err") }
            }
            else vm.deny(token, req.id, note) { ok, err ->
                scope.launch { snackbarHostState.showSnackbar(if (ok) "Abgelehnt" else "Fehler: $err") }
            }
        }
    }
    Button(
        onClick = onClick,
        colors = if (action == "approve") ButtonDefaults.buttonColors()
                 else ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) { Text(if (action == "approve") "Freigeben" else "Ablehnen") }
}
