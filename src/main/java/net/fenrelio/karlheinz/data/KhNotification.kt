/*
 * Immutable notification record whose payload defaults to an empty map.
 */
package net.fenrelio.karlheinz.data

data class KhNotification(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val tab: String,
    val createdAt: String,
    val payload: Map<String, String> = emptyMap()
)
