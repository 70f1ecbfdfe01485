/*
 * Holds a proposal; only id and title are required, and status defaults to "pending".
 */
package net.fenrelio.karlheinz.data

data class Proposal(
    val id: String,
    val title: String,
    val content: String = "",
    val summary: String? = null,
    val author: String? = null,
    val status: String = "pending",
    val createdAt: String = "",
)
