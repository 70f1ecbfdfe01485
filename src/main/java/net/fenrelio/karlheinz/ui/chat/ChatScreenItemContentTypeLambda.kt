package net.fenrelio.karlheinz.ui.chat

// Index-based content type lookup for the `items` block of `ChatScreen`'s
// `LazyColumn`: maps an index to the content type of the item at that
// position.
// - Captures: the `contentType` function and the `items` list.
internal class ChatScreenItemContentTypeLambda(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Any?) -> Any? {
    /**
     * Any Number is converted with toInt; null or other types fail the cast.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    /**
     * The result may be null.
     */
    fun invoke(i: Int): Any? = contentType(items[i])
}
