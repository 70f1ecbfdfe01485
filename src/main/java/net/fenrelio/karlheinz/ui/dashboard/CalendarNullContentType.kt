package net.fenrelio.karlheinz.ui.dashboard

// Default content type for list items: none.
object CalendarNullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
