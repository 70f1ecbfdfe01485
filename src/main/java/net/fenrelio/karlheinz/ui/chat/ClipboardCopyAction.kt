/*
 * Copies a chat message's text to the clipboard and shows a short confirmation toast; the class
 * itself is the callback, passed wherever a () -> Unit is expected.
 */
package net.fenrelio.karlheinz.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class ClipboardCopyAction(
    private val clipboard: ClipboardManager,
    private val msg: ChatMessage,
    private val context: Context,
):() -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.text))
        Toast.makeText(context, "Kopiert", Toast.LENGTH_SHORT).show()
    }
}
