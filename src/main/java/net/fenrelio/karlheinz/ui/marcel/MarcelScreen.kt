/*
 * Lists virtual machines from the view model, with a card per machine and buttons for the actions
 * its status allows. Loading starts when a non-empty token arrives and can be repeated from the
 * top bar or the error view. A button calls vm.vmAction with the token, machine id and action. The
 * view model's actionResult text is then shown once in a snackbar and cleared. The body shows
 * loading, error, empty or list, checked in that order.
 */
package net.fenrelio.karlheinz.ui.marcel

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
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/** The actions that fit a VM's status, as (action, label). */
private fun actionsFor(status: String) = when (status) {
    "running" -> listOf("shutdown" to "Herunterfahren", "reboot" to "Neustart", "stop" to "Stopp")
    "stopped" -> listOf("start" to "Starten")
    else -> emptyList()
}

@Composable
fun MarcelScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // The view model's state outlives this composable, while the snackbar host is remembered only
    // for this composition.
    val vm: MarcelViewModel = viewModel()
    val snackbar = remember { SnackbarHostState() }

    // Keyed on token, so a new token reloads and an empty token loads nothing.
    LaunchedEffect(token) { if (token.isNotEmpty()) vm.load(token) }
    // Each action's result is shown once, then cleared.
    val result = vm.actionResult.value
    // Keyed on the text. Clearing it back to null lets an identical later message start the effect
    // again, which would not happen if the value stayed the same.
    LaunchedEffect(result) {
        if (result != null) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so the result is
            // cleared only afterwards.
            snackbar.showSnackbar(result)
            vm.clearActionResult()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Proxmox") },
                actions = { IconButton(onClick = { vm.load(token) }) { Icon(Icons.Default.Refresh, contentDescription = "Neu laden") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Column(Modifier.navigationBarsPadding()) {
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        },
    ) { padding ->
        when {
            // Loading hides the error, empty and list views, so old machines vanish during a
            // reload.
            vm.loading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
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
            // An empty list gives the placeholder only when there is no loading and no error.
            vm.vms.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Storage, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.height(12.dp))
                    Text("Keine VMs", color = MaterialTheme.colorScheme.outline)
                }
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // vmid serves as the lazy key, so it must be unique in the list or LazyColumn
                // throws. Each action is bound to its card's vmid.
                items(vm.vms.value, key = { it.vmid }) { v ->
                    VmCard(v, onAction = { action -> vm.vmAction(token, v.vmid, action) })
                }
            }
        }
    }
}

/**
 * Card for one machine: name and status, id and node, a usage line, then the action buttons from
 * actionsFor.
 */
@Composable
private fun VmCard(v: ProxmoxVm, onAction: (String) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Converts bytes to GiB by dividing by 2^30. For example, 2147483648 gives "2.0" and
    // 1610612736 gives "1.5".
    val gb = { bytes: Long -> "%.1f".format(bytes / 1_073_741_824.0) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(v.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Only the exact string running gets the primary color.
                Text(v.status, style = MaterialTheme.typography.labelMedium,
                    color = if (v.status == "running") scheme.primary else scheme.outline)
            }
            Text("ID ${v.vmid} · ${v.node}", style = MaterialTheme.typography.labelSmall, color = scheme.outline)
            // cpu is scaled by 100 and rounded, so 0.153 gives 15 %. For a whole-number uptime of
            // 90000 s, 90000 / 86400 gives 1 day and 90000 % 86400 / 3600 gives 1 hour.
            Text(
                "RAM ${gb(v.mem)} / ${gb(v.maxmem)} GB · CPU ${"%.0f".format(v.cpu * 100)} % · " +
                    "Laufzeit ${v.uptime / 86_400} T ${v.uptime % 86_400 / 3_600} Std",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Statuses other than running and stopped get no buttons. Running offers three
                // actions; stopped offers only start.
                actionsFor(v.status).forEach { (action, label) ->
                    OutlinedButton(onClick = { onAction(action) }) { Text(label) }
                }
            }
        }
    }
}
