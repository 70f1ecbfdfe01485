/*
 * Immutable Jira ticket record: key, summary, status, priority, project and link are required,
 * while the three flags default to false.
 */
package net.fenrelio.karlheinz.data

data class JiraTicket(
    val key: String,
    val summary: String,
    val status: String,
    val priority: String?,
    val project: String,
    val link: String,
    val isBlocked: Boolean = false,
    val isOverdue: Boolean = false,
    val idle: Boolean = false,
    val updated: String = "",
    val error: String? = null
)
