/*
 * Lists access requests from the view model with a card each, loading them when a non-empty token
 * arrives. A non-null actionDialog opens an AlertDialog for that request and action, with a note
 * field. Its confirm and dismiss buttons receive the dialog and note states. The list shows
 * loading, error, empty or items, checked in that order. Rows are built by index over one requests
 * list through ItemKeyAt, RequestsItemContentType and RequestsItemContent.
 */
package net.fenrelio.karlheinz.ui.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.AccessRequest
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/**
 * Access requests tab (admins): the requests with approve and deny while pending; both ask for an
 * optional note in one dialog, and the outcome shows in a snackbar.
 */
@Composable
fun RequestsScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    val vm: RequestsViewModel = viewModel()
    // The scope and snackbar host are passed to ActionButton together with the view model and
    // token.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The request and its action ("approve" or "deny") while the note dialog is open.
    val actionDialog = remember { mutableStateOf<Pair<AccessRequest, String>?>(null) }
    // Shared by the note field, ActionButton and DismissButton. onDismissRequest resets it to
    // empty and closes the dialog in the same step.
    val noteInput = remember { mutableStateOf("") }

    // Keyed on token: a new token reloads, and an empty one loads nothing.
    LaunchedEffect(token) { if (token.isNotEmpty()) vm.load(token) }

    // Only one dialog shows at a time: a non-null pair shows it, and setting null closes it. The
    // title checks whether action equals approve; any other value reads as deny.
    actionDialog.value?.let { (request, action) ->
        AlertDialog(
            onDismissRequest = { actionDialog.value = null; noteInput.value = "" },
            confirmButton = { ActionButton(vm, token, scope, action, actionDialog, noteInput, snackbarHostState) },
            dismissButton = { DismissButton(actionDialog, noteInput) },
            title = { Text(if (action == "approve") "Anfrage freigeben" else "Anfrage ablehnen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(request.name)
                    // maxLines = 3 lets the note wrap into up to three visible lines; longer text
                    // scrolls inside the field.
                    OutlinedTextField(
                        value = noteInput.value,
                        onValueChange = { noteInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Notiz (optional)") },
                        maxLines = 3,
                    )
                }
            },
        )
    }

    Scaffold(
        topBar = { RequestsTopBar(vm, token) },
        bottomBar = { AppBottomNavigation(currentTab, isAdmin, onTabSelected) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val requests = vm.requests.value
        // Loading is checked first, then error, so a failed reload shows the error even when
        // earlier requests exist.
        when {
            vm.isLoading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }

            vm.error.value != null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { vm.load(token) }) { Text("Erneut laden") }
                }
            }

            requests.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("Keine Zugangsanfragen", color = MaterialTheme.colorScheme.outline)
            }

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // count, keys and content all index into the same requests value, so they agree.
                // Keys come from id, which must be unique or LazyColumn throws. contentType passes
                // NullContentType through RequestsItemContentType.
                items(
                    count = requests.size,
                    key = ItemKeyAt({ it.id }, requests),
                    contentType = RequestsItemContentType(requests, NullContentType),
                ) { index -> RequestsItemContent(index, requests, vm, actionDialog) }
            }
        }
    }
}

/** One request; approve and deny only while it is pending, a spinner while an action runs. */
@Composable
fun RequestCard(
    request: AccessRequest,
    isActionInProgress: Boolean,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(request.name, fontWeight = FontWeight.Bold)
            Text(request.email, style = MaterialTheme.typography.bodySmall)
            Text("Sprache: ${request.language} · Rolle: ${request.role}", style = MaterialTheme.typography.bodySmall)
            Text(request.purpose)
            // take(16) keeps the first 16 characters, and T becomes a space. So
            // YYYY-MM-DDTHH:MM:SS shows as YYYY-MM-DD HH:MM, and a shorter string is kept whole.
            Text(
                "Status: ${request.status} · ${request.createdAt.take(16).replace('T', ' ')}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
            // Only the exact status pending shows controls; other statuses show the text alone.
            if (request.status == "pending") {
                // While an action runs, a 20 dp spinner replaces both buttons, so neither can be
                // tapped again.
                if (isActionInProgress) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The callbacks only report the tap; the caller decides what follows.
                        Button(onClick = onApprove) { Text("Freigeben") }
                        // The outlined deny button takes the error color to set it apart from
                        // approve.
                        OutlinedButton(
                            onClick = onDeny,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        ) { Text("Ablehnen") }
                    }
                }
            }
        }
    }
}
