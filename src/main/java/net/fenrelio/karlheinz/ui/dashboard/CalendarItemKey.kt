/*
 * Turns an item-based key function into an index-based one over the held list.
 */
package net.fenrelio.karlheinz.ui.dashboard

class CalendarItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
        (Int) -> Any {
    /**
     * The key comes from the item at index, so index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
