/*
 * A chat session made of an id, a title and an updatedAt string.
 */
package net.fenrelio.karlheinz.data

data class ChatSession(val id: String, val title: String, val updatedAt: String)
