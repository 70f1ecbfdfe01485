/*
 * Renders one list item as a card showing the garden device's state, with buttons whose clicks
 * call vm.goatCommand with the token and a command word. The card takes one of two paths. If a
 * status is present and marked available, it shows the status line, battery, data age and a row of
 * buttons for the current state. Otherwise it shows only an offline notice.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.fenrelio.karlheinz.data.ApiClient

@Composable
internal fun LazyItemScope.GraubachStatusCardItem(
    goat: ApiClient.GoatStatus?,
    vm: GraubachViewModel,
    token: String
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null status and one with available false both take the offline branch. The null
            // check also smart-casts goat, so the code below reads it without null handling.
            if (goat != null && goat.available) {
                // An empty status hides this line. The when below then matches no branch, so no
                // buttons appear either.
                if (goat.status.isNotEmpty()) {
                    Text("Status: ${goat.status}", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                }
                // Battery is nullable, so the line and its spacer appear only when a value exists.
                // For example, 80 renders "Batterie: 80%".
                goat.battery?.let {
                    Text("Batterie: $it%", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                }
                // An age of zero or less hides the freshness line. For example, an age of 42
                // renders "Daten vor 42s aktualisiert".
                if (goat.ageSeconds > 0) {
                    Text(
                        "Daten vor ${goat.ageSeconds}s aktualisiert",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // This gap is larger than the 4.dp between text lines, which sets the button
                    // row apart from the text above.
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Controls depend on the current state; unknown states show none
                    when (goat.status) {
                        "CLEANING" -> {
                            // Both buttons use weight(1f), so they split the row width equally.
                            // Pause is outlined and Dock is filled, which makes Dock the more
                            // prominent action.
                            OutlinedButton(
                                onClick = { vm.goatCommand(token, "pause") },
                                modifier = Modifier.weight(1f)
                            ) { Text("⏸ Pause") }
                            Button(
                                onClick = { vm.goatCommand(token, "home") },
                                modifier = Modifier.weight(1f)
                            ) { Text("🏠 Dock") }
                        }
                        "PAUSED" -> {
                            // While paused, the emphasis flips: resume is the filled button and
                            // Dock is outlined.
                            Button(
                                onClick = { vm.goatCommand(token, "resume") },
                                modifier = Modifier.weight(1f)
                            ) { Text("▶ Fortsetzen") }
                            OutlinedButton(
                                onClick = { vm.goatCommand(token, "home") },
                                modifier = Modifier.weight(1f)
                            ) { Text("🏠 Dock") }
                        }
                        "IDLE", "DOCKED" -> {
                            // IDLE and DOCKED share one branch. Its single weighted button takes
                            // the full row width.
                            Button(
                                onClick = { vm.goatCommand(token, "start") },
                                modifier = Modifier.weight(1f)
                            ) { Text("▶ Start") }
                        }
                        "RETURNING" -> {
                            // While returning, the row shows only a note with no command. A new
                            // command can be sent only after the status changes.
                            Text(
                                "Fährt zur Station...",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            } else {
                // This branch also covers a status that is present but not available, not just a
                // null status.
                Text(
                    "Garten-Pi offline",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
