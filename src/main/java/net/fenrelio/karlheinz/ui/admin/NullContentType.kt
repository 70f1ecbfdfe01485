package net.fenrelio.karlheinz.ui.admin

/**
 * The content type when the caller gives none: null for every item.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
