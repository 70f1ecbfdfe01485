/*
 * Adapts an item-based content type function to an index-based one by reading the shared items
 * list.
 */
package net.fenrelio.karlheinz.ui.dashboard

class CalendarItemContentType(
        private val contentType: (Any) -> Any?,
        private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Looks up the item by index, then asks contentType, which may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
