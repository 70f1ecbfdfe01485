/*
 * A named file with its MIME type and contents as a data URL.
 */
package net.fenrelio.karlheinz.data

data class FileAttachment(
    val name: String,
    val mimeType: String,
    val dataUrl: String
)
