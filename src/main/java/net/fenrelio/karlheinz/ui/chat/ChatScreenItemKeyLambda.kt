package net.fenrelio.karlheinz.ui.chat

// Index-based key lookup for the `items` block of `ChatScreen`'s
// `LazyColumn`: maps an index to the key of the item at that position.
// - Captures: the `key` function and the `items` list.
internal class ChatScreenItemKeyLambda(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Any?) -> Any {
    /**
     * A null or non-Number argument makes the cast throw.
     */
    override fun invoke(p1: Any?): Any = invoke((p1 as Number).toInt())

    /**
     * Index must lie within items.
     */
    fun invoke(i: Int): Any = key(items[i])
}
