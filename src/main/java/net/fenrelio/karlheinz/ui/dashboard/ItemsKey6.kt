package net.fenrelio.karlheinz.ui.dashboard

class ItemsKey6(private val key: Function1<Any, Any>, private val items: List<Any>) :
        Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the bounds of items.
     */
    override fun invoke(index: Int): Any = key(this.items.get(index))
}
