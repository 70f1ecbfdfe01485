package net.fenrelio.karlheinz.ui.dashboard

// Default content type for list items: none.
object ItemsNull5 : Function1<Any?, Nothing?> {
    /**
     * Returns null whatever it is passed, the same for every item.
     */
    override fun invoke(_unused: Any?): Nothing? = null
}
