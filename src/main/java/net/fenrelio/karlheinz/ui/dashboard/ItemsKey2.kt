package net.fenrelio.karlheinz.ui.dashboard

class ItemsKey2(private val key: Function1<Any, Any>, private val items: List<Any>) :
        Function1<Int, Any> {
    /**
     * The key comes from the item at index, so index must be in range.
     */
    override fun invoke(index: Int): Any = key(this.items.get(index))
}
