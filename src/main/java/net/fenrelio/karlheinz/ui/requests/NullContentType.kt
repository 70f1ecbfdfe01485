/*
 * Provides the content type function the access request list passes, giving all rows one type.
 */
package net.fenrelio.karlheinz.ui.requests

/**
 * A single instance, so every use compares equal; always returns null.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
