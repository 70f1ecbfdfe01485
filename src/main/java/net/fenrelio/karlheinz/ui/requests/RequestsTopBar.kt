/*
 * Top app bar of the requests screen, with a refresh button that asks the view model to reload the
 * list using the current token.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable internal fun RequestsTopBar(vm: RequestsViewModel, token: String) {
    TopAppBar(
        title = { Text("Zugangsanfragen") },
        actions = {
            val onClick = remember(vm, token) { { vm.load(token) } }
            IconButton(onClick = onClick) { Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren") }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    )
}
