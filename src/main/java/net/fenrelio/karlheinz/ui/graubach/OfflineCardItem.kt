/*
 * Wraps the offline notice from OfflineTextContent in a full-width Card, for use as a lazy list
 * item.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The Card's content lambda has a ColumnScope receiver, which is why OfflineTextContent is typed
 * that way.
 */
val OfflineCardItem: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = OfflineTextContent)
}
