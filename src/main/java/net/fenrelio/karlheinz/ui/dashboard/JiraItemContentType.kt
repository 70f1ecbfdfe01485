/*
 * Maps an index to a content type by applying the given function to that list item.
 */
package net.fenrelio.karlheinz.ui.dashboard

class JiraItemContentType(
        private val contentType: (Any) -> Any?,
        private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Resolves the content type for each index; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
