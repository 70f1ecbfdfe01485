package net.fenrelio.karlheinz.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager

// Item content of the `items` block of `ChatScreen`'s `LazyColumn`:
// renders the message at the given index as a `MessageBubble`.
// - Captures: the `items`, `clipboard`, `context` and the username state.
// - The copy action is remembered, keyed on the clipboard, the message
//   and the context.
internal class ChatScreenMessageItemContent(
    private val items: List<ChatMessage>,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val usernameState: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index must lie within the items list captured at construction.
        val message = items[i]
        // A missing username is shown as "?".
        val username = usernameState.value ?: "?"
        // Keyed so the copy action is rebuilt when clipboard, message or context changes, never
        // copying a stale message.
        val copy = remember(clipboard, message, context) {
            ClipboardCopyAction(clipboard, message, context)
        }
        MessageBubble(message, username, copy)
    }
}
