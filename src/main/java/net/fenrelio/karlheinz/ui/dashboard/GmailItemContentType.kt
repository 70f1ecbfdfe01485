/*
 * Wraps a per-item content type function so a lazy list can ask for it by index.
 */
package net.fenrelio.karlheinz.ui.dashboard

class GmailItemContentType(
        private val contentType: (Any) -> Any?,
        private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null result from contentType passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
