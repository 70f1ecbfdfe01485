/*
 * Block-level Markdown elements as a sealed hierarchy, so a when over MdBlock can cover every
 * case.
 */
package net.fenrelio.karlheinz.ui.chat

// ── Block-level elements ──────────────────────────────────────────────────

internal sealed class MdBlock {
    data class Paragraph(val spans: List<MdSpan>) : MdBlock()
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class CodeBlock(val code: String, val lang: String = "") : MdBlock()
    /**
     * Each item holds one list entry's inline spans.
     */
    data class BulletList(val items: List<List<MdSpan>>) : MdBlock()
    data class OrderedList(val items: List<List<MdSpan>>) : MdBlock()
    object HorizontalRule : MdBlock()
}
