package net.fenrelio.karlheinz.ui.dashboard

class ItemsContentType7(
        private val contentType: Function1<Any, Any?>,
        private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Resolves the content type for each index; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(this.items.get(index))
}
