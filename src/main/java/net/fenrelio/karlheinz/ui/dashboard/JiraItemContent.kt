/*
 * Draws the list entry at an index as a JiraTicketCard, taking the entry from a held List<Any>.
 */
package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.fenrelio.karlheinz.data.JiraTicket

class JiraItemContent(private val items: List<Any>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The list must hold only JiraTicket values here, or the cast fails.
        JiraTicketCard(items[index] as JiraTicket)
    }
}
