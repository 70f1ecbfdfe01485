package net.fenrelio.karlheinz.ui.chat

// Index-based content type lookup for the `items` block of `ChatScreen`'s
// `LazyColumn`: maps an index to the content type of the item at that
// position.
// - Captures: the `contentType` function and the `items` list.
internal class ItemContentTypeAt(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    /**
     * The result may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
