package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.fenrelio.karlheinz.data.CalendarEvent

class CalendarItemContent4(private val items: List<Any>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int): Unit {
        // Every item reached here must be a CalendarEvent, or the cast throws ClassCastException.
        CalendarCard((this.items.get(index) as CalendarEvent))
    }
}
