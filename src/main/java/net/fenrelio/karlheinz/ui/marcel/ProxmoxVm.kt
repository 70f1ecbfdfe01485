/*
 * Immutable record of one machine entry: id, name, status, memory figures, CPU load, uptime and
 * node.
 */
package net.fenrelio.karlheinz.ui.marcel

data class ProxmoxVm(
    val vmid: Int,
    val name: String,
    val status: String,
    val mem: Long,
    val maxmem: Long,
    val cpu: Double,
    val uptime: Long,
    val node: String,
)
