package net.fenrelio.karlheinz.ui.dashboard

class ItemsContentType3(
        private val contentType: Function1<Any, Any?>,
        private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Looks up the item by index, then asks contentType, which may return null.
     */
    override fun invoke(index: Int): Any? = contentType(this.items.get(index))
}
