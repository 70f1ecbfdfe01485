package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.fenrelio.karlheinz.data.JiraTicket

class JiraItemContent8(private val items: List<Any>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int): Unit {
        // The list must hold only JiraTicket values here, or the cast fails.
        JiraTicketCard((this.items.get(index) as JiraTicket))
    }
}
