package net.fenrelio.karlheinz.ui.chat

// Index-based key lookup for the `items` block of `ChatScreen`'s
// `LazyColumn`: maps an index to the key of the item at that position.
// - Captures: the `key` function and the `items` list.
internal class ItemKeyAt(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    /**
     * Index must lie within items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
