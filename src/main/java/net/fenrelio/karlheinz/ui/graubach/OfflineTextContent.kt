/*
 * Provides the column body of the offline card in OfflineCardItem: one Text in the outline color
 * with the bodyMedium style.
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
 * The 16 dp padding is set on the Text because a Material 3 Card adds no inner padding of its own.
 */
val OfflineTextContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Garten-Pi offline",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.bodyMedium)
}
