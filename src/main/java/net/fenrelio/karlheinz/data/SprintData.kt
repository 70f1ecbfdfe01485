/*
 * Holds four sprint counts; total is stored as given, not computed from the others.
 */
package net.fenrelio.karlheinz.data

data class SprintData(
    val todo: Int,
    val inProgress: Int,
    val done: Int,
    val total: Int,
)
