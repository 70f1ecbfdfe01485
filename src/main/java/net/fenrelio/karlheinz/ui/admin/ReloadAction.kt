/*
 * Provides a refresh icon button for a row of actions. A click asks the view model to load again
 * with the stored token. The scope parameter is not used, and the content description labels the
 * icon.
 */
package net.fenrelio.karlheinz.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ReloadAction(private val vm: AdminViewModel,
                                      private val token: String) {
    @Composable
  fun invoke(scope: RowScope) {
    // aktualisieren
    IconButton(
      onClick = { vm.load(token) },
      content = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "aktualisieren"
        )
      }

    )
  }
}
