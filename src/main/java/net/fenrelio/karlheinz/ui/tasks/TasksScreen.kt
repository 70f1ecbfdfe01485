/*
 * Renders the task list screen: on each new non-empty token it asks the view model to load tasks,
 * then filters them by a local "all", "open" or "done" choice and sorts open tasks before done
 * ones, each group by priority rank. The body reads the view model's loading, error and tasks
 * values on each composition. It shows a full-screen spinner while loading, an error panel with a
 * retry button, or filter chips above a lazy list of cards. Each card's checkbox hands its task
 * back to the view model's toggleDone, and a top-bar button calls refresh, with a small spinner
 * shown while refreshing is true.
 */
package net.fenrelio.karlheinz.ui.tasks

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
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.Task
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

// Sort rank by priority: blocker and highest first, then high, medium, low, lowest; unknown last
private fun priorityOrder(p: String?) = when (p?.lowercase()) {
    "blocker"  -> 0
    "highest"  -> 0
    "high"     -> 1
    "medium"   -> 2
    "low"      -> 3
    "lowest"   -> 4
    else       -> 5
}

/**
 * Color for the priority label, matched case-insensitively. Blocker and highest use the error
 * color, high uses error at 70% opacity, medium uses tertiary, and null or any other value uses
 * outline. Unlike priorityOrder, low and lowest are not told apart here.
 */
private fun Task.priorityColor(scheme: androidx.compose.material3.ColorScheme) = when (priority?.lowercase()) {
    "blocker", "highest" -> scheme.error
    "high"               -> scheme.error.copy(alpha = 0.7f)
    "medium"             -> scheme.tertiary
    else                 -> scheme.outline
}

/**
 * The same token is passed to every view model call made here: load, refresh and toggleDone.
 */
@Composable
fun TasksScreen(
    token:           String,
    currentTab:      MainTab,
    onTabSelected:   (MainTab) -> Unit,
    isAdmin:         Boolean,
    onSettings:      () -> Unit,
    onLogout:        () -> Unit,
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model and its loaded tasks are reused across recompositions.
    val vm: TasksViewModel = viewModel()
    // Held with remember, so it survives recomposition but resets to "all" when the screen leaves
    // composition. Any value other than "open" or "done" shows every task.
    var filter by remember { mutableStateOf("all") }  // "all" | "open" | "done"

    // Keyed on token, so the effect runs on first composition and again whenever the token
    // changes. An empty token skips the load and leaves the view model's current state as it is.
    LaunchedEffect(token) { if (token.isNotEmpty()) vm.load(token) }

    // Filter + sort
    val displayed = vm.tasks.value
        .filter { t ->
            when (filter) {
                "open" -> !t.done
                "done" -> t.done
                else   -> true
            }
        }
        .sortedWith(compareBy({ it.done }, { priorityOrder(it.priority) }))

    // The displayed list built above sorts by done first, and false sorts before true, so open
    // tasks lead. Within each group it sorts by priorityOrder. For example, an open "lowest" task
    // (rank 4) comes before a done "blocker" (rank 0). sortedWith is stable, so equal ranks keep
    // their incoming order.
    Scaffold(
        topBar = {
            @OptIn(ExperimentalMaterial3Api::class)
            TopAppBar(
                title = { Text("Aufgaben") },
                actions = {
                    if (vm.refreshing.value) {
                        // Appears beside the sync button only while refreshing, so a refresh keeps
                        // the list on screen, unlike the full-screen loading spinner below.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp).padding(end = 6.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                    IconButton(onClick = { vm.refresh(token) }) {
                        Icon(Icons.Default.Sync, contentDescription = "Sync")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        },
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                // Wrapped in a column with navigationBarsPadding so the bottom navigation sits
                // above the system navigation bar.
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        },
    ) { padding ->
        when {
            // Branch order matters. Loading takes precedence over an error, and any non-null error
            // hides the list, even if tasks were loaded earlier.
            vm.loading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }

            vm.error.value != null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // error is read again here, so the "Fehler" fallback only applies if it became
                    // null after the check above.
                    Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retry makes the same load call as the launched effect, with the current
                    // token.
                    Button(onClick = { vm.load(token) }) { Text("Erneut laden") }
                }
            }

            else -> Column(modifier = Modifier.fillMaxSize().padding(padding)) {

                // Filter chips
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair maps a filter key to its German label. A chip is selected when its
                    // key equals filter, and clicking it sets filter, which recomposes and
                    // refilters displayed.
                    listOf("all" to "Alle", "open" to "Offen", "done" to "Erledigt").forEach { (key, label) ->
                        FilterChip(
                            selected = filter == key,
                            onClick  = { filter = key },
                            label    = { Text(label) },
                        )
                    }
                }

                // Empty means nothing matches the current filter. "Keine Aufgaben" therefore also
                // shows when, say, every task is open and "done" is selected.
                if (displayed.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Keine Aufgaben",
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by task id so each card keeps its identity when the sort
                        // order moves it, for example when a toggled task jumps into the done
                        // group. LazyColumn requires these keys to be unique within the list.
                        items(displayed, key = { it.id }) { task ->
                            TaskCard(task = task, onToggle = { vm.toggleDone(token, task) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskCard(task: Task, onToggle: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Done tasks get a half-transparent surfaceVariant background and an outline-colored,
    // struck-through title. Open tasks use the plain surface and onSurface text.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(
            containerColor = if (task.done)
                scheme.surfaceVariant.copy(alpha = 0.5f)
            else
                scheme.surface,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The new checked value is ignored, and onToggle leaves the change to the view model.
            // The box only flips once the task's done value changes in the list this card is built
            // from.
            Checkbox(checked = task.done, onCheckedChange = { onToggle() })

            // weight(1f) gives the text column all the row width left after the checkbox and
            // spacing.
            Column(modifier = Modifier.weight(1f)) {
                // Top row: key + priority + assignee
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The key, priority, assignee and project texts each render only when non-null
                    // and not blank. A blank value therefore adds no empty label or extra spacing.
                    task.key?.takeIf { it.isNotBlank() }?.let { k ->
                        Text(
                            k,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = scheme.primary,
                        )
                    }
                    // The priority is shown exactly as stored, and only its color is normalized
                    // through priorityColor.
                    task.priority?.takeIf { it.isNotBlank() }?.let { p ->
                        Text(
                            p,
                            style = MaterialTheme.typography.labelSmall,
                            color = task.priorityColor(scheme),
                        )
                    }
                    task.assignee?.takeIf { it.isNotBlank() }?.let { a ->
                        Text(
                            a,
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.outline,
                        )
                    }
                }

                // Title
                Text(
                    task.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (task.done) scheme.outline else scheme.onSurface,
                    textDecoration = if (task.done) TextDecoration.LineThrough else TextDecoration.None,
                )

                // Project
                task.project?.takeIf { it.isNotBlank() }?.let { proj ->
                    Text(
                        proj,
                        style = MaterialTheme.typography.labelSmall,
                        color = scheme.outline,
                    )
                }
            }
        }
    }
}
