package net.fenrelio.karlheinz.ui.graubach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Gibt ein Icon und einen Text in einer Reihe aus.
 * Das `RowScope` ermöglicht die Anordnung der Elemente nebeneinander.
 */
val StationIconButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Home,
        contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text(text = "Station")
}
