/*
 * Chat entry; id defaults to a random UUID, timestamp to creation time.
 */
package net.fenrelio.karlheinz.ui.chat

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val streaming: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
