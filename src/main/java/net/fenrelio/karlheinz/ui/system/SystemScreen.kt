/*
 * Renders the system tab as a scaffold whose top bar reloads data or opens settings, above a lazy
 * list built from the state held in SystemViewModel. The screen asks the view model to load once
 * for each non-empty token. While composing, it reads the view model's loading, error, systemData,
 * authPin, authError, pendingAction, actionMsg and changelog properties. Server data flows from
 * SystemData through SystemMetricsCard, MetricRow and ServicesCard, and changelog entries go
 * through ChangelogCard. The action buttons only hand an action name to the view model; while
 * authError is set, a PIN row replaces them and sends the name kept in pendingAction on confirm.
 */
package net.fenrelio.karlheinz.ui.system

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.ChangelogEntry
import net.fenrelio.karlheinz.data.SystemData
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/**
 * System tab.
 * Contains: live server metrics, service status, actions, changelog.
 */
@Composable
fun SystemScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so one view
    // model serves load, refresh and every action call below and outlives recomposition.
    val vm: SystemViewModel = viewModel()
    // Keyed on token, the effect runs on first composition and again each time token changes. An
    // empty token skips the load and leaves the view model's state as it is.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) vm.load(token)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("System", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { vm.refresh(token) }) {
                        // Refresh passes the current token straight through, without the non-empty
                        // check used for the initial load.
                        Icon(Icons.Default.Refresh, contentDescription = "Aktualisieren")
                    }
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Einstellungen")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            )
        },
        bottomBar = { AppBottomNavigation(currentTab, isAdmin, onTabSelected) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // While loading, only the spinner item is emitted and the builder returns early, so
            // the error card, metrics, actions and changelog all vanish until loading ends.
            if (vm.loading) {
                item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                return@LazyColumn
            }

            // The error card sits above whatever else is present: a non-null error does not stop
            // systemData, the actions or the changelog from rendering alongside it.
            vm.error?.let { err ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                        Text(err, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.padding(12.dp))
                    }
                }
            }

            // Metrics and services appear only once systemData is non-null, while the actions card
            // below is emitted either way.
            vm.systemData?.let { data ->
                // ── Live metrics card ────────────────────────────────
                item { SystemMetricsCard(data) }

                // ── Services ─────────────────────────────────────────
                if (data.services.isNotEmpty()) {
                    // An empty services map yields no card at all rather than an empty "Dienste"
                    // card.
                    item { ServicesCard(data.services) }
                }
            }

            // ── Actions ──────────────────────────────────────────────
            item {
                Card {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Aktionen", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        // The PIN row and the two action buttons are exclusive: a non-null
                        // authError swaps out the buttons, and actionMsg with them, for the PIN
                        // field.
                        if (vm.authError != null) {
                            Row {
                                // Each keystroke is written back into vm.authPin, so the view
                                // model holds the typed text; the number-password keyboard and
                                // masking do not limit its length.
                                OutlinedTextField(
                                    value = vm.authPin,
                                    onValueChange = { vm.authPin = it },
                                    label = { Text("8-stellige PIN") },
                                    visualTransformation = PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                    singleLine = true,
                                    isError = vm.authError != null,
                                    supportingText = if (vm.authError != null) ({ Text(vm.authError!!) }) else null,
                                    modifier = Modifier.weight(1f),
                                )
                                Spacer(Modifier.width(4.dp))
                                // Confirm sends the token together with the action name stored in
                                // pendingAction, falling back to an empty name when none is
                                // stored.
                                TextButton(onClick = { vm.confirmAction(token, vm.pendingAction ?: "") }) { Text("OK") }
                                // cancelAction is the only way out of the PIN row offered here.
                                TextButton(onClick = { vm.cancelAction() }) { Text("✕") }
                            }
                        } else {
                            // Both buttons only record an action name through requestAction; the
                            // action is carried out through confirmAction with the PIN.
                            ActionButton("Upgrade", "Git Pull + Neustart", Icons.Default.Refresh) { vm.requestAction("upgrade") }
                            ActionButton("Neu starten", "uvicorn", Icons.Default.Refresh) { vm.requestAction("restart") }
                            // actionMsg lives in the button branch, so it is hidden while the PIN
                            // row is showing.
                            if (vm.actionMsg.isNotEmpty()) {
                                Text(
                                    vm.actionMsg,
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }

            // ── Changelog ────────────────────────────────────────────
            if (vm.changelog.isNotEmpty()) {
                item {
                    Text(
                        "Änderungshistorie",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // No key is given, so entries are tracked by position. Each entry becomes one
                // ChangelogCard under the heading.
                items(vm.changelog) { entry ->
                    ChangelogCard(entry)
                }
            }
        }
    }
}

/** One full-width action: icon, title and a short subtitle. */
@Composable
private fun ActionButton(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The content of OutlinedButton is laid out as a row, which is why the text column can take
    // weight(1f) and fill the width left after the icon.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}

/**
 * Shows CPU, RAM and disk as MetricRows with a bar each, then uptime and network totals as plain
 * label and value rows. Each percentage becomes a bar fraction by dividing by 100, while the text
 * truncates it with toInt, so 73.9 shows "73%". Gigabyte values go through String.format with the
 * default locale, using one decimal for RAM and disk and two for network, so 7.84 reads "7.8" and
 * a German locale prints a comma in place of the dot.
 */
@Composable
private fun SystemMetricsCard(data: SystemData) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Server-Status", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

            // CPU
            MetricRow(
                label = "CPU",
                value = "${data.cpuPercent.toInt()}%  (${data.cpuCount} Kerne, Load: ${data.cpuLoad})",
                fraction = data.cpuPercent / 100f,
            )

            // RAM
            MetricRow(
                label = "RAM",
                value = "${"%.1f".format(data.memUsedGb)} / ${"%.1f".format(data.memTotalGb)} GB (${data.memPercent.toInt()}%)",
                fraction = data.memPercent / 100f,
            )

            // Disk
            MetricRow(
                label = "Disk",
                value = "${"%.1f".format(data.diskUsedGb)} / ${"%.1f".format(data.diskTotalGb)} GB (${data.diskPercent.toInt()}%)",
                fraction = data.diskPercent / 100f,
            )

            HorizontalDivider()

            // Uptime
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Uptime", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                Text(data.uptime, style = MaterialTheme.typography.bodySmall)
            }

            // Network
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Netzwerk", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                Text(
                    "↑ ${"%.2f".format(data.netSentGb)} GB  ↓ ${"%.2f".format(data.netRecvGb)} GB",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Puts the label and value on one line with a 4 dp progress bar beneath. The bar colour uses the
 * raw fraction: above 0.85 it is the theme's error colour, above 0.65 a fixed amber, otherwise
 * primary. So 0.70 gives amber, and exactly 0.85 is still amber. Only the bar length is clamped to
 * 0..1, so a fraction of 1.2 draws a full red bar.
 */
@Composable
private fun MetricRow(label: String, value: String, fraction: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            Text(value, style = MaterialTheme.typography.bodySmall)
        }
        val barColor = when {
            fraction > 0.85f -> MaterialTheme.colorScheme.error
            fraction > 0.65f -> Color(0xFFF59E0B)
            else -> MaterialTheme.colorScheme.primary
        }
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(4.dp),
            color = barColor,
        )
    }
}

/**
 * Draws one row per map entry in the map's iteration order: the name on the left and the raw
 * status text in a chip on the right, with a check or cross icon chosen by isUp.
 */
@Composable
private fun ServicesCard(services: Map<String, String>) {
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Dienste", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            services.forEach { (name, status) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(name, style = MaterialTheme.typography.bodySmall)
                    // Case-sensitive: a status that begins with "active" or contains "running"
                    // counts as up, so "inactive (dead)" does not.
                    val isUp = status.startsWith("active") || status.contains("running")
                    // The chip's onClick does nothing, so it only displays. By the prefix rule,
                    // "activating" also begins with "active" and gets the check icon.
                    AssistChip(
                        onClick = {},
                        label = { Text(status, style = MaterialTheme.typography.labelSmall) },
                        leadingIcon = {
                            Icon(
                                if (isUp) Icons.Default.CheckCircle else Icons.Default.Clear,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isUp) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one card per entry, with the date and title on one line and then each item as its own
 * bullet line in list order. An entry with no items shows only the header line.
 */
@Composable
private fun ChangelogCard(entry: ChangelogEntry) {
    Card {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The date string is shown exactly as given, with no parsing or formatting.
                Text(entry.date, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                Text(entry.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            entry.items.forEach { item ->
                Text("• $item", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
