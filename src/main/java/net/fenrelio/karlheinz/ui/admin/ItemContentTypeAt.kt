/*
 * Turns a per-item content-type function into one that takes a list index; the index must lie
 * within items.
 */
package net.fenrelio.karlheinz.ui.admin

internal class ItemContentTypeAt<T>(private val contentType: (T) -> Any?,
                                              private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
