/*
 * Immutable snapshot of host metrics: CPU, memory, disk, network, uptime and a string-to-string
 * map of services.
 */
package net.fenrelio.karlheinz.data

/**
 * As a data class, equality and copy() cover all thirteen fields.
 */
data class SystemData(
    val cpuPercent: Float,
    val cpuLoad: String,
    val cpuCount: Int,
    val memUsedGb: Float,
    val memTotalGb: Float,
    val memPercent: Float,
    val diskUsedGb: Float,
    val diskTotalGb: Float,
    val diskPercent: Float,
    val uptime: String,
    val netSentGb: Float,
    val netRecvGb: Float,
    val services: Map<String, String>,
)
