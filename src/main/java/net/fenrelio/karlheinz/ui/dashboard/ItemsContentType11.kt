package net.fenrelio.karlheinz.ui.dashboard

class ItemsContentType11(
        private val contentType: Function1<Any, Any?>,
        private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws; a null result from contentType passes through.
     */
    override fun invoke(index: Int): Any? = contentType(this.items.get(index))
}
