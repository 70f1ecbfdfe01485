package net.fenrelio.karlheinz.data

/**
 * Data class: equality compares all four fields, including the nullable keyPreview.
 */
data class ApiKeyStatus(
    val hasOwnKey: Boolean,
    val source: String,
    val keyPreview: String?,
    val hasServerKey: Boolean,
)
