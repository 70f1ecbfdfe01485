/*
 * Shows a Jira ticket's priority as small label text inside a row, in a color the caller supplies.
 */
package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import net.fenrelio.karlheinz.data.JiraTicket

internal class JiraPriorityBadge(private val ticket: JiraTicket, private val priorityColor: Color) {
    @Composable
    fun invoke(scope: RowScope) {
        // A null priority becomes an empty string, so the Text is still emitted.
        Text(text = ticket.priority ?: "", color = priorityColor, style = MaterialTheme.typography.labelSmall)
    }
}
