/*
 * Shows a dashboard that fetches calendar events, Jira tickets and Gmail messages through
 * DashboardViewModel and lists them in one scrolling column. DashboardScreen calls vm.load when it
 * gets a token and then reads the view model's loading, error and data values to pick a spinner,
 * an error view with retry, or the list. Two dialogs each start their own request (loadBrief or
 * triggerStandup) when they open and show the matching loading flag and text. The Jira status
 * filter and the dialog flags are local remembered state, and the card composables each render one
 * item.
 */
package net.fenrelio.karlheinz.ui.dashboard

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
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.CalendarEvent
import net.fenrelio.karlheinz.data.GmailMessage
import net.fenrelio.karlheinz.data.JiraTicket
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so recomposition
    // reuses the same view model and its loaded data instead of creating a new one.
    val vm: DashboardViewModel = viewModel()
    // Holds one of the chip keys "all", "to_do" or "in_progress". Because it uses remember rather
    // than rememberSaveable, the filter resets to "all" when the composable leaves composition or
    // the activity is recreated.
    var jiraFilter by remember { mutableStateOf("all") }
    var showBriefDialog by remember { mutableStateOf(false) }
    var showStandupDialog by remember { mutableStateOf(false) }

    // Keyed on token, so the effect runs again only when the token value changes. An empty token
    // skips the load, and the screen then shows whatever state the view model already holds.
    LaunchedEffect(token) { if (token.isNotEmpty()) vm.load(token) }

    if (showBriefDialog) {
        // The effect sits inside the if block, so it enters composition each time the dialog opens
        // and runs once per opening. Closing and reopening the dialog fetches the brief again
        // rather than reusing the previous text.
        LaunchedEffect(Unit) { vm.loadBrief(token) }
        AlertDialog(
            onDismissRequest = { showBriefDialog = false },
            title = { Text("Tagesbriefing") },
            text = {
                if (vm.briefLoading.value) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else Text(vm.briefText.value ?: "Kein Inhalt")
            },
            confirmButton = { TextButton(onClick = { showBriefDialog = false }) { Text("Schließen") } },
        )
    }
    if (showStandupDialog) {
        // Same pattern as the brief dialog: each opening calls triggerStandup once, and the text
        // shows the standupLoading and standupText values.
        LaunchedEffect(Unit) { vm.triggerStandup(token) }
        AlertDialog(
            onDismissRequest = { showStandupDialog = false },
            title = { Text("Standup") },
            text = {
                if (vm.standupLoading.value) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else Text(vm.standupText.value ?: "Kein Inhalt")
            },
            confirmButton = { TextButton(onClick = { showStandupDialog = false }) { Text("Schließen") } },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dashboard") },
                actions = {
                    IconButton(onClick = { vm.load(token) }) { Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
        bottomBar = { Column(Modifier.navigationBarsPadding()) { AppBottomNavigation(currentTab, isAdmin, onTabSelected) } },
    ) { padding ->
        when {
            // The order of the branches matters. Loading is checked first, so a stale error stays
            // hidden while a reload runs. The error view appears only when not loading, and the
            // list appears otherwise, even when data is still null.
            vm.loading.value -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            vm.error.value != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retry uses the same vm.load(token) call as the refresh icon in the top bar.
                    Button(onClick = { vm.load(token) }) { Text("Erneut laden") }
                }
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Buttons that open the brief and standup dialogs
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These buttons only set the dialog flags. The fetching is done by the
                        // LaunchedEffect blocks above once the dialogs compose.
                        Button(onClick = { showBriefDialog = true }) { Text("☀️") }
                        Button(onClick = { showStandupDialog = true }) { Text("📋") }
                    }
                }
                // The comparison with true covers null data and a null result from the chain, so a
                // section and its header are added only when its list has at least one entry.
                if (vm.data.value?.calendar?.isNotEmpty() == true) {
                    item { SectionHeader("Termine", Icons.Default.Event) }
                    items(vm.data.value!!.calendar) { CalendarCard(it) }
                }
                if (vm.data.value?.jira?.isNotEmpty() == true) {
                    item {
                        Column {
                            SectionHeader("Jira", Icons.Default.BugReport)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Chip labels show the raw filter keys, and tapping a chip only
                                // changes jiraFilter, which recomposes the list with a new
                                // filtered result.
                                listOf("all", "to_do", "in_progress").forEach { status ->
                                    FilterChip(selected = jiraFilter == status, onClick = { jiraFilter = status }, label = { Text(status) })
                                }
                            }
                        }
                    }
                    val jira = vm.data.value!!.jira
                    // Ticket statuses are lowercased and spaces become underscores before being
                    // compared with the chip key. For example, "In Progress" becomes "in_progress"
                    // and "To Do" becomes "to_do". A status such as "Done" matches no chip other
                    // than "all". If nothing matches, the header and chips stay but no cards
                    // follow.
                    val filtered = if (jiraFilter == "all") jira else jira.filter { it.status.lowercase().replace(" ", "_") == jiraFilter }
                    items(filtered) { JiraTicketCard(it) }
                }
                if (vm.data.value?.gmail?.isNotEmpty() == true) {
                    item { SectionHeader("E-Mails", Icons.Default.Email) }
                    // Only the first five messages are shown, and take(5) returns the whole list
                    // when it has fewer.
                    items(vm.data.value!!.gmail.take(5)) { GmailCard(it) }
                }
                // "Keine Daten" appears only when data is null. Non-null data with all three lists
                // empty shows just the button row.
                if (vm.data.value == null) {
                    item { Text("Keine Daten") }
                }
            }
        }
    }
}

/**
 * Draws an 18dp icon tinted with the primary colour next to a bold titleSmall label, and is used
 * for each list section.
 */
@Composable
private fun SectionHeader(title: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
internal fun CalendarCard(event: CalendarEvent) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Default.Event, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Column {
                Text(event.summary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                // For an ISO-8601 date-time string, take(16) keeps the date and hours:minutes, and
                // replacing "T" puts a space between them. A shorter string, such as a date on its
                // own, is kept whole because take never pads.
                Text("${event.start.take(16).replace("T", " ")} – ${event.end.take(16).replace("T", " ")}",
                    color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                // The elvis fallback is only there to satisfy the type. The isNullOrBlank check
                // already guarantees a non-blank location at this point.
                if (!event.location.isNullOrBlank()) Text(event.location ?: "", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
internal fun JiraTicketCard(ticket: JiraTicket) {
    // Priority is matched case-insensitively, so "Highest" and "BLOCKER" both map to the error
    // colour. A null priority or an unlisted one falls to outline.
    val priorityColor = when (ticket.priority?.lowercase()) {
        "blocker", "highest" -> MaterialTheme.colorScheme.error
        "high" -> MaterialTheme.colorScheme.errorContainer
        "medium" -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.outline
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(ticket.key, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                // The badge is drawn only for a non-blank priority. It uses the priority colour at
                // 15% alpha as the background and the full colour for the text.
                if (!ticket.priority.isNullOrBlank()) Badge(containerColor = priorityColor.copy(alpha = 0.15f)) { Text(ticket.priority ?: "", color = priorityColor, fontSize = 10.sp) }
                // The weighted spacer takes up all the leftover width in the row, which pushes the
                // status text to the right edge.
                Spacer(Modifier.weight(1f))
                Text(ticket.status, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(4.dp))
            Text(ticket.summary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun GmailCard(message: GmailMessage) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Default.Email, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            // weight(1f) limits the column to the width left after the icon, so the maxLines
            // limits below truncate the text instead of letting it overflow.
            Column(Modifier.weight(1f)) {
                // The sender is cut to 40 characters before display.
                Text(message.from.take(40), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                // Unread messages get a bold subject, and the subject is held to a single line.
                Text(message.subject, fontWeight = if (!message.isRead) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                // The snippet is first cut to 80 characters and then limited to two lines. Blank
                // snippets produce no text element at all.
                if (message.snippet.isNotBlank()) Text(message.snippet.take(80), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall, maxLines = 2)
            }
        }
    }
}
