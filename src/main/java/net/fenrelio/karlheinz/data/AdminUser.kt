/*
 * A user account where only username is required; by default it is an active, unapproved "user".
 */
package net.fenrelio.karlheinz.data

data class AdminUser(
    val username: String,
    val role: String = "user",
    val email: String? = null,
    val approved: Boolean = false,
    val active: Boolean = true,
)
