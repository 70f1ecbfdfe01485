/*
 * Gives a lazy list the key of the item at each index, using the given key function.
 */
package net.fenrelio.karlheinz.ui.dashboard

class JiraItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
        (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the bounds of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
