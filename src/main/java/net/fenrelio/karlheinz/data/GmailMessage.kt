/*
 * One mail summary; read by default, with empty snippet and link.
 */
package net.fenrelio.karlheinz.data

data class GmailMessage(
    val subject: String,
    val from: String,
    val date: String,
    val snippet: String = "",
    val isRead: Boolean = true,
    val link: String = ""
)
