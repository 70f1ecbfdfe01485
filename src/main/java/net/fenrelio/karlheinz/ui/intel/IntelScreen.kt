/*
 * Shows a search screen: a query field, one chip per source, and a result area driven by the view
 * model. A search starts from the keyboard's search key, the trailing icon or the retry button. It
 * sends the token, the query and the chosen sources to vm.search. The screen then shows the view
 * model's loading, error, empty or result state, checked in that order. Query and source choice
 * are local state held across recomposition.
 */
package net.fenrelio.karlheinz.ui.intel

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.IntelItem
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/** The sources offered as chips; the backend answers each with its results or an error entry. */
private val SOURCES = listOf("hackernews", "nvd", "abuseipdb")

@Composable
fun IntelScreen(
    token: String,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // The view model outlives a configuration change while remember does not. After one, the
    // results remain but the query and chip choice go back to their defaults.
    val vm: IntelViewModel = viewModel()
    var query by remember { mutableStateOf("") }
    // All sources are chosen at first; the search sends them in this list's order.
    var selected by remember { mutableStateOf(SOURCES.toSet()) }
    // The lambda reads query and selected when it is called, not when it is built, so all three
    // triggers search with the current values. With no chip chosen, the source list is empty.
    val search = { vm.search(token, query, SOURCES.filter { it in selected }) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Recherche") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding()) {
                // navigationBarsPadding on the wrapper keeps the bar above the system navigation
                // bar.
                AppBottomNavigation(currentTab, isAdmin, onTabSelected)
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // singleLine plus ImeAction.Search puts a search key on the keyboard that runs the
            // same search as the icon.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Suchbegriff") },
                singleLine = true,
                trailingIcon = { IconButton(onClick = search) { Icon(Icons.Default.Search, contentDescription = "Suchen") } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            )
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip tap builds a new set with or without that source, so the state change is
                // observed. For example, with all three chosen, tapping the second leaves the
                // first and third.
                SOURCES.forEach { src ->
                    FilterChip(
                        selected = src in selected,
                        onClick = { selected = if (src in selected) selected - src else selected + src },
                        label = { Text(src) },
                    )
                }
            }
            when {
                // Loading wins over everything else, so an old error or old results are hidden
                // while a search runs.
                vm.loading.value -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                // An error hides the results. The retry button repeats the search with the current
                // query and chips.
                vm.error.value != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                        Text(vm.error.value ?: "Fehler", color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = search) { Text("Erneut suchen") }
                    }
                }
                // Checked after the error, so a failed search shows its error rather than this
                // text.
                vm.results.value.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("Keine Ergebnisse", color = MaterialTheme.colorScheme.outline)
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are given without keys, so rows are tracked by position.
                    items(vm.results.value) { item -> IntelCard(item) }
                }
            }
        }
    }
}

/**
 * Card for one result; nullable fields are simply left out.
 */
@Composable
private fun IntelCard(item: IntelItem) {
    val scheme = MaterialTheme.colorScheme
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.source, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = scheme.primary)
            // A source's error entry stands in place of a result.
            if (item.error != null) {
                Text(item.error, style = MaterialTheme.typography.bodyMedium, color = scheme.error)
                // return@Column leaves only the Column's content lambda, so the title and meta
                // lines are skipped.
                return@Column
            }
            Text(item.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            item.summary?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant) }
            // Null parts are dropped before joining. For example, no date, by x and score 42 give
            // "von x · Score 42", and all three null give no line.
            val meta = listOfNotNull(item.date, item.by?.let { "von $it" }, item.score?.let { "Score $it" })
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = scheme.outline)
        }
    }
}
