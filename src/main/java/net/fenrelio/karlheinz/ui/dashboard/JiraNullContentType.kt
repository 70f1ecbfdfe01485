package net.fenrelio.karlheinz.ui.dashboard

// Default content type for list items: none.
object JiraNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null whatever it is passed, the same for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
