package net.fenrelio.karlheinz.ui.dashboard

// Default content type for list items: none.
object ItemsNull1 : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(_unused: Any?): Nothing? = null
}
