/*
 * Holds one task, where only id and title must be given.
 */
package net.fenrelio.karlheinz.data

/**
 * Optional fields default to null, while source, context and action default to empty strings and
 * done to false.
 */
data class Task(
    val id: String,
    val title: String,
    val key: String? = null,
    val project: String? = null,
    val assignee: String? = null,
    val priority: String? = null,
    val source: String = "",
    val done: Boolean = false,
    val context: String = "",
    val action: String = "",
    val actionUrl: String? = null,
)
