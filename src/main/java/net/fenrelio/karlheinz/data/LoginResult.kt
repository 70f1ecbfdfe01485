/*
 * Immutable login result holding the token, username and role strings.
 */
package net.fenrelio.karlheinz.data

data class LoginResult(val token: String, val username: String, val role: String)
