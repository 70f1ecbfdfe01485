/*
 * Renders the entry at a given index of a shared List<Any> as a GmailCard, for use as a lazy
 * list's item content.
 */
package net.fenrelio.karlheinz.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.fenrelio.karlheinz.data.GmailMessage

class GmailItemContent(private val items: List<Any>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at index isn't a GmailMessage.
        GmailCard(items[index] as GmailMessage)
    }
}
