/*
 * Holds one access request: who asked, with language, role, purpose, status and creation time.
 */
package net.fenrelio.karlheinz.data

data class AccessRequest(
    val id: Int,
    val name: String,
    val email: String,
    val language: String,
    val role: String,
    val purpose: String,
    val status: String,
    val createdAt: String,
)
