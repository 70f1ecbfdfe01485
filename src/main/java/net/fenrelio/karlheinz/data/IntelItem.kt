package net.fenrelio.karlheinz.data

/**
 * Only source and title are required; every other field defaults to null.
 */
data class IntelItem(
    val source: String,
    val title: String,
    val url: String? = null,
    val summary: String? = null,
    val date: String? = null,
    val by: String? = null,
    val score: Int? = null,
    val error: String? = null
)
