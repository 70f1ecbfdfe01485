/*
 * Holds one message with subject and sender; isRead defaults to true and body to null.
 */
package net.fenrelio.karlheinz.data

data class StratoMessage(
    val id: String,
    val subject: String,
    val from: String,
    val date: String? = null,
    val snippet: String = "",
    val body: String? = null,
    val isRead: Boolean = true,
)
