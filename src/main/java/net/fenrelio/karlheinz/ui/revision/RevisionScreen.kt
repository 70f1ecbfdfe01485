/*
 * Shows the revision proposals loaded through RevisionViewModel for a token and lets the user
 * approve or reject pending ones with an optional comment. RevisionScreen holds two pieces of
 * local state: the proposal chosen for review and the comment text. A card's review button sets
 * the proposal, which opens the dialog. The confirm, cancel and outside-dismiss paths all reset
 * both values, so the next dialog starts empty. The body shows one of four views in a fixed order
 * (loading, error, empty, list), and refresh and retry reload with the same token.
 */
package net.fenrelio.karlheinz.ui.revision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.Proposal
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/**
 * currentTab, isAdmin and onTabSelected go straight to the bottom navigation; the token is used
 * for every load and review call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RevisionScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    val vm: RevisionViewModel = viewModel()
    // Null means no dialog is shown; a non-null value is the proposal the dialog acts on, and
    // remember keeps it across recompositions.
    val selectedProposal = remember { mutableStateOf<Proposal?>(null) }
    // Shared by the text field and both dialog buttons, and cleared whenever the dialog closes, so
    // a comment never carries over to another proposal.
    val commentText = remember { mutableStateOf("") }

    // Keyed on token, so the load runs on first composition and again only when the token changes;
    // an empty token skips loading and leaves the view model's current state on screen.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) vm.load(token)
    }

    // The dialog is composed only while a proposal is selected; tapping outside clears both
    // states, just as the cancel button does.
    selectedProposal.value?.let { proposal ->
        AlertDialog(
            onDismissRequest = { selectedProposal.value = null; commentText.value = "" },
            confirmButton = { ProposalConfirm(vm, token, proposal, commentText, selectedProposal) },
            dismissButton = { ProposalDismiss(selectedProposal, commentText) },
            title = {
                ProposalDialogTitle(proposal)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Shows at most eight lines of the content, and longer text is cut off because
                    // this Text has no scrolling.
                    Text(
                        text = proposal.content,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 8,
                    )
                    OutlinedTextField(
                        value = commentText.value,
                        onValueChange = { commentText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { CommentLabel() },
                        maxLines = 3,
                    )
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RevisionTopBarTitle() },
                actions = { RevisionTopBarActions(vm, token) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding()) {
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        },
    ) { padding ->
        when {
            // The order matters: loading hides any stale error or list, and an error outranks an
            // empty list, so a failed load is never shown as "no open revisions".
            vm.loading.value -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            vm.error.value != null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Error, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                        // error.value is a fresh State read here that cannot be smart-cast from
                        // the check above, so the fallback text covers a null.
                        Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                        // Retries with the same token as the initial load.
                        Button(onClick = { vm.load(token) }) { RetryLabel() }
                    }
                }
            }
            vm.proposals.value.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(12.dp))
                        Text("Keine offenen Revisionen", color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id ties each card's composition to its proposal when the list
                    // changes, so ids must be unique within the list, because LazyColumn rejects
                    // duplicate keys.
                    items(vm.proposals.value, key = { it.id }) { proposal ->
                        ProposalCard(
                            proposal = proposal,
                            isActioning = vm.actionLoading.value == proposal.id,
                            onReview = { selectedProposal.value = proposal },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ProposalCard(proposal: Proposal, isActioning: Boolean, onReview: () -> Unit) {
    // Status is compared in lowercase, so "Pending" and "PENDING" both get the tertiary colour;
    // any unknown status falls back to outline.
    val statusColor = when (proposal.status.lowercase()) {
        "pending" -> MaterialTheme.colorScheme.tertiary
        "approved" -> MaterialTheme.colorScheme.primary
        "rejected" -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.outline
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(proposal.title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    // A null or blank author produces no byline at all.
                    if (!proposal.author.isNullOrBlank()) {
                        Text("von ${proposal.author}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The badge background is the status colour at 15% alpha, while the status text
                // uses the full colour.
                Badge(containerColor = (statusColor.copy(alpha = 0.15f))) {
                    ProposalStatusText(proposal, statusColor)
                }
            }
            // A null or blank summary adds neither the spacer nor the text, so the card stays
            // compact.
            if (!proposal.summary.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(proposal.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 3)
            }
            // Only pending proposals, matched case-insensitively, get the review row; approved,
            // rejected and unknown statuses show no action.
            if (proposal.status.lowercase() == "pending") {
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // While this proposal's review is in progress, the spinner replaces the button
                    // so the dialog cannot be reopened for it.
                    if (isActioning) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Button(onClick = onReview) { ReviewLabel() }
                    }
                }
            }
        }
    }
}

/** Approve and reject: decides the proposal with the typed comment, then closes the dialog. */
@Composable
private fun ProposalConfirm(
    vm: RevisionViewModel,
    token: String,
    proposal: Proposal,
    commentText: MutableState<String>,
    selectedProposal: MutableState<Proposal?>,
) {
    // The decisions are the statuses the card colours by; the backend takes them as they are.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rejected is listed first, so "Ablehnen" sits to the left of "Genehmigen"; each click
        // clears the dialog state right after calling review, and any progress then shows through
        // actionLoading on the card.
        listOf("rejected" to "Ablehnen", "approved" to "Genehmigen").forEach { (decision, label) ->
            Button(onClick = {
                vm.review(token, proposal.id, decision, commentText.value)
                selectedProposal.value = null
                commentText.value = ""
            }) { Text(label) }
        }
    }
}

@Composable
private fun ProposalDismiss(selectedProposal: MutableState<Proposal?>, commentText: MutableState<String>) {
    // Clears the same two states as onDismissRequest, so no review is sent and the typed comment
    // is discarded.
    TextButton(onClick = { selectedProposal.value = null; commentText.value = "" }) { Text("Abbrechen") }
}

@Composable
private fun ProposalDialogTitle(proposal: Proposal) {
    Text(proposal.title, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun CommentLabel() {
    Text("Kommentar (optional)")
}

@Composable
private fun RevisionTopBarTitle() {
    Text("Revision")
}

@Composable
private fun RevisionTopBarActions(vm: RevisionViewModel, token: String) {
    // Refresh calls load even with an empty token, unlike the LaunchedEffect, which skips an empty
    // token.
    IconButton(onClick = { vm.load(token) }) { Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren") }
}

@Composable
private fun RetryLabel() {
    Text("Erneut laden")
}

@Composable
private fun ReviewLabel() {
    Text("Prüfen")
}

@Composable
private fun ProposalStatusText(proposal: Proposal, color: Color) {
    // Shows the status string exactly as received, not the lowercased form used to pick the
    // colour.
    Text(proposal.status, color = color, style = MaterialTheme.typography.labelSmall)
}
