/*
 * Shows a mail inbox for one token, backed by PrivatViewModel. A LaunchedEffect calls vm.load when
 * the token changes, and the body then shows exactly one of four states: loading, error, empty or
 * list. Tapping a row puts that message into local state, which opens a detail dialog. Archiving
 * from the dialog or from a row's button calls vm.archive with the token and the message id.
 * StratoMailItem only renders one row and forwards clicks; the caller passes in its archiving
 * flag.
 */
package net.fenrelio.karlheinz.ui.privat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.StratoMessage
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivatScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the loaded
    // messages and flags outlive recompositions of this screen.
    val vm: PrivatViewModel = viewModel()
    // A non-null value means the detail dialog is open. Because it is held with remember rather
    // than rememberSaveable, an open dialog is lost on configuration change.
    var selectedMsg by remember { mutableStateOf<StratoMessage?>(null) }

    // Keyed on token, so the effect runs again with each new token. An empty token skips the call,
    // and the view model keeps whatever state it already had.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) vm.load(token)
    }

    // Detail dialog
    selectedMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { selectedMsg = null },
            title = { Text(msg.subject, style = MaterialTheme.typography.titleSmall) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Von: ${msg.from}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                    // isNullOrBlank also smart-casts date to non-null, which lets the next line
                    // pass it straight to Text.
                    if (!msg.date.isNullOrBlank())
                        Text(msg.date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                    HorizontalDivider()
                    // When body is null, the dialog falls back to the snippet, so it still has
                    // text to show.
                    Text(msg.body ?: msg.snippet, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                Button(onClick = {
                    vm.archive(token, msg.id)
                    selectedMsg = null
                }) { Text("Archivieren") }
            },
            dismissButton = { TextButton(onClick = { selectedMsg = null }) { Text("Schließen") } }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privat (Strato)") },
                actions = { IconButton(onClick = { vm.load(token) }) { Icon(Icons.Default.Refresh, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            )
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding()) {
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        }
    ) { padding ->
        when {
            // Branch order sets priority. While loading is true the spinner shows even if an error
            // or old messages are still set, and the empty view appears only when there is neither
            // loading nor an error.
            vm.loading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            vm.error.value != null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // The error state is read a second time here, and the value is not smart-cast
                    // from the check above, so the elvis is needed to get a non-null String.
                    Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retrying uses the same token, so this only helps if the failure was not
                    // caused by the token itself.
                    Button(onClick = { vm.load(token) }) { Text("Neu laden") }
                }
            }
            // An empty inbox shows an icon and text instead of an empty LazyColumn.
            vm.messages.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Inbox, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(12.dp))
                    Text("Posteingang leer", color = MaterialTheme.colorScheme.outline)
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 4.dp)) {
                // Keying by id keeps each row's identity when a message drops out of the list
                // after archiving. Ids must be unique, because LazyColumn throws on a duplicate
                // key.
                items(vm.messages.value, key = { it.id }) { msg ->
                    StratoMailItem(
                        msg = msg,
                        isArchiving = vm.archivingId.value == msg.id,
                        onClick = { selectedMsg = msg },
                        onArchive = { vm.archive(token, msg.id) }
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Renders one message row: the subject is bold while unread, and every text field is cut to a
 * fixed length so rows stay compact.
 */
@Composable
private fun StratoMailItem(
    msg: StratoMessage,
    isArchiving: Boolean,
    onClick: () -> Unit,
    onArchive: () -> Unit
) {
    ListItem(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        headlineContent = {
            Text(
                msg.subject,
                fontWeight = if (!msg.isRead) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
        },
        overlineContent = {
            if (!msg.date.isNullOrBlank()) {
                // Only the first 16 characters are shown; a 25-character date loses its last 9,
                // and shorter strings are unchanged.
                Text(
                    msg.date.take(16),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
        },
        supportingContent = {
            Column(verticalArrangement = Arrangement.Top) {
                // The sender is cut to 40 characters before layout, whatever the screen width.
                Text(
                    msg.from.take(40),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
                // The snippet is cut to 80 characters and then limited to two lines, whichever
                // limit is reached first.
                Text(
                    msg.snippet.take(80),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2
                )
            }
        },
        trailingContent = {
            if (isArchiving) {
                // The spinner replaces the archive button, so the same message cannot be archived
                // twice while a request is in progress.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                // The button is sized to 36dp so it fits beside the ListItem's trailing slot
                // without adding height to the row.
                IconButton(onClick = onArchive, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.Archive,
                        contentDescription = "Archivieren",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    )
}
