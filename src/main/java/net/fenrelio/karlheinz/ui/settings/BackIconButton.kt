/*
 * Renders a back-arrow icon button that forwards taps to onBack.
 */
package net.fenrelio.karlheinz.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackIconButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // AutoMirrored flips the arrow in right-to-left layouts, and the description is what
        // screen readers announce.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
    }
}
