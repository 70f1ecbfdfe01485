/*
 * Renders the entry at a given index of a shared List<Any> as a CalendarCard, in the shape of a
 * lazy list item content callback.
 */
package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.fenrelio.karlheinz.data.CalendarEvent

class CalendarItemContent(private val items: List<Any>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item reached here must be a CalendarEvent, or the cast throws ClassCastException.
        CalendarCard(items[index] as CalendarEvent)
    }
}
