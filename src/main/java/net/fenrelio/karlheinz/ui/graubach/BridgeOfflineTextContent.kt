/*
 * Supplies a column body that shows one muted offline notice for the bridge, for use in any slot
 * whose content has a ColumnScope receiver, such as a Card.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 16 dp padding sits on the Text itself, so the surrounding container needs none.
 */
val BridgeOfflineTextContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "LIVISI Bridge offline — nur im Heimnetz verfügbar",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.bodyMedium)
}
