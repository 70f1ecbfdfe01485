/*
 * Cancel button for the action dialog. It clears the pending request and the note without calling
 * the view model, so nothing is sent.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.fenrelio.karlheinz.data.AccessRequest

@Composable internal fun DismissButton(
    actionDialog: MutableState<Pair<AccessRequest, String>?>,
    noteInput: MutableState<String>,
) {
    // The note is reset as well, so the next dialog opens with an empty field.
    val onClick = remember { { actionDialog.value = null; noteInput.value = "" } }
    TextButton(onClick = onClick) { Text("Abbrechen") }
}
