/*
 * Adapts a per-item key function to index lookups, as the key parameter of a lazy list expects.
 */
package net.fenrelio.karlheinz.ui.dashboard

class GmailItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
        (Int) -> Any {
    /**
     * The index must lie within items, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
