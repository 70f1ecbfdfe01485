package net.fenrelio.karlheinz.ui.wildlife

/** Default content type for list items: every item has none. */
object NullContentType : (Any?) -> Nothing?
{
    /**
     * Every item reports the same null type, so any item can reuse another's layout.
     */
    override fun invoke(item: Any?): Nothing? = null
}
