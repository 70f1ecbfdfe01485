/*
 * Adds top-bar actions to a row: admins get a text button that asks the view model to load the Pi
 * token and then raises a dialog flag held by the caller, and everyone gets a refresh icon that
 * reloads data with the same token.
 */
package net.fenrelio.karlheinz.ui.wildlife

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun RowScope.WildlifeTopBarActions(
    isAdmin: Boolean,
    vm: WildlifeViewModel,
    token: String,
    showPiTokenDialog: MutableState<Boolean>,
) {
    // Admins can fetch the Pi token and open its dialog
    if (isAdmin) {
        // Keyed on vm and token only, so a new showPiTokenDialog state object is not captured
        // until one of those changes.
        val piTokenClick = remember(vm, token) {
            {
                vm.loadPiToken(token)
                // The flag is set right after loadPiToken returns, whatever that call produced.
                showPiTokenDialog.value = true
            }
        }
        TextButton(
            onClick = piTokenClick,
            content = { Text("Pi-Token") },
        )
    }
    // Remembered with the same keys so the refresh lambda is rebuilt only when vm or token
    // changes.
    val loadClick = remember(vm, token) {
        { vm.load(token) }
    }
    IconButton(
        onClick = loadClick,
        content = { Icon(Icons.Default.Refresh, contentDescription = null) },
    )
}
