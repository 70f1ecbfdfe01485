/*
 * Turns a per-item key function into one that takes a list index; the index must lie within items.
 */
package net.fenrelio.karlheinz.ui.admin

internal class ItemKeyAt<T>(private val key: (T) -> Any,
                                      private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
