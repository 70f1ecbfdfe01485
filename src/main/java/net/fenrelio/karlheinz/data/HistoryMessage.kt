/*
 * One conversation entry: a role label paired with its text.
 */
package net.fenrelio.karlheinz.data

data class HistoryMessage(
    val role: String,
    val content: String
)
