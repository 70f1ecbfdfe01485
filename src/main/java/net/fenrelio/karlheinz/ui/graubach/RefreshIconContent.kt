/*
 * Supplies a plain composable that draws the filled refresh icon at a fixed size of 18 dp.
 */
package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val RefreshIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Aktualisieren",
        modifier = Modifier.size(18.dp))
}
