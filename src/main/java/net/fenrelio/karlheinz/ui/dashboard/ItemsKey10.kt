package net.fenrelio.karlheinz.ui.dashboard

class ItemsKey10(private val key: Function1<Any, Any>, private val items: List<Any>) :
        Function1<Int, Any> {
    /**
     * The index must lie within items, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(this.items.get(index))
}
