/*
 * Shows one screen of status and controls: switchable plugs, power use, goat status, webcams and
 * room temperatures, all read from GraubachViewModel. The composable gets the view model, starts
 * auto-refresh once a token is present, and wraps everything in a Scaffold with a reload button on
 * top and the caller's tab bar below. The body picks one of three views in a fixed order: a
 * spinner, an error with retry, or the section list. A view is drawn only while no data has been
 * loaded yet, except the list itself.
 */
package net.fenrelio.karlheinz.ui.graubach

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

@Composable
fun GraubachScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses the same view model and its loaded state.
    val vm: GraubachViewModel = viewModel()

    // Keyed on token, so the effect cancels and restarts whenever the token changes; an empty
    // token starts nothing.
    LaunchedEffect(token) {
        if (token.isNotEmpty()) vm.startAutoRefresh(token)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Die Mustermanns", style = MaterialTheme.typography.titleMedium)
                },
                actions = {
                    IconButton(onClick = { vm.load(token) }) {
                        Icon(Icons.Default.Refresh, "Neu laden")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        },
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                // The Column with navigationBarsPadding lifts the tab bar above the system
                // navigation bar; which tab is selected stays with the caller.
                AppBottomNavigation(
                    currentTab = currentTab,
                    isAdmin = isAdmin,
                    onTabSelected = onTabSelected
                )
            }
        }
    ) { padding ->
        if (vm.loading.value && vm.state.value == null) {
            // The spinner covers the screen only before the first data arrives. For example,
            // loading=true with a non-null state skips this branch and keeps the list visible
            // during a refresh.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }

        // Checked after the loading branch, so loading with an error and no data still shows the
        // spinner. An error after a successful load leaves the old list on screen.
        if (vm.error.value != null && vm.state.value == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // The "Fehler" fallback applies only if the error reads as null at this point.
                    Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { vm.load(token) }) { Text("Erneut versuchen") }
                }
            }
            return@Scaffold
        }

        // With no data, no loading and no error (for example, an empty token), the content area
        // stays blank.
        val state = vm.state.value ?: return@Scaffold
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // ── Steckdosen ────────────────────────────────────────────
                if (state.steckdosen.isNotEmpty()) {
                    item { GraubachSectionHeader("Steckdosen") }
                    // Passes the plug's current on flag, so the view model gets both the name and
                    // the state it is switching from.
                    items(state.steckdosen) { dose ->
                        SteckdoseCard(
                            dose = dose,
                            onToggle = { vm.togglePlug(token, dose.name, dose.an) }
                        )
                    }
                }

                // ── Stromverbrauch ────────────────────────────────────────
                item { GraubachSectionHeader("Stromverbrauch") }
                // StateCard receives the whole state object rather than a single field.
                item { StateCard(state) }

                // ── Ziegenstatus ──────────────────────────────────────────
                val goat = state.goatStatus
                item { GraubachSectionHeader("Ziegenstatus") }
                // The status card gets the view model and token so it can trigger its own actions.
                item { GraubachStatusCardItem(goat, vm, token) }

                // ── Webcams ───────────────────────────────────────────────
                item { GraubachSectionHeader("Webcams") }
                // The Webcams header is always shown; an empty camera list shows a hint text
                // instead of cards.
                if (state.cameras.isNotEmpty()) {
                    items(state.cameras) { cam ->
                        CameraCard(camera = cam, token = token)
                    }
                } else {
                    item {
                        Text("Keine Kamera-URLs konfiguriert",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }

                // ── Räume ─────────────────────────────────────────────────
                item { GraubachSectionHeader("Raumtemperaturen") }
                // This check and the next one are complementary, so exactly one runs: a
                // placeholder card or one card per room.
                if (state.rooms.isEmpty()) {
                    item {
                        Card(Modifier.fillMaxWidth()) {
                            Text("Hier wohnt ja nüscht!", Modifier.padding(16.dp))
                        }
                    }
                }
                if (state.rooms.isNotEmpty()) {
                    // onSave sends the room's room value and the new target to the view model for
                    // that token.
                    items(state.rooms) { room ->
                        RoomCard(
                            room = room,
                            onSave = { target -> vm.setTarget(token, room.room, target) }
                        )
                    }
                }
            }
    }
}
