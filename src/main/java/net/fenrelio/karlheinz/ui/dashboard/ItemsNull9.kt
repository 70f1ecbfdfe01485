package net.fenrelio.karlheinz.ui.dashboard

// Default content type for list items: none.
object ItemsNull9 : Function1<Any?, Nothing?> {
    /**
     * Always null, because the input is never read for any item.
     */
    override fun invoke(_unused: Any?): Nothing? = null
}
