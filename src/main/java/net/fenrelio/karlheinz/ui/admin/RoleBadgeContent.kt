/*
 * Shows a user's role as small label text inside a row. The text is colored onErrorContainer when
 * the role is "admin" and onSecondaryContainer otherwise.
 */
package net.fenrelio.karlheinz.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.fenrelio.karlheinz.data.AdminUser

internal class RoleBadgeContent(private val user: AdminUser) {
    @Composable
  fun invoke(scope: RowScope) {
    // The match is exact and case-sensitive, so any other spelling, such as "Admin", gets the
    // secondary color.
    Text(
        text = user.role,
        style = MaterialTheme.typography.labelSmall,
        color = if (user.role == "admin") MaterialTheme.colorScheme.onErrorContainer
      else MaterialTheme.colorScheme.onSecondaryContainer
    )

  }
}
