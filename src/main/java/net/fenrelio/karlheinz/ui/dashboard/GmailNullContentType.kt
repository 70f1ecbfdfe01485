package net.fenrelio.karlheinz.ui.dashboard

// Default content type for list items: none.
object GmailNullContentType : (Any?) -> Nothing? {
    /**
     * Always null, because the input is never read for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
