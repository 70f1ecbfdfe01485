package net.fenrelio.karlheinz.ui.chat

// ── Inline elements ───────────────────────────────────────────────────────

internal sealed class MdSpan {
    data class Plain(val text: String) : MdSpan()
    data class Bold(val text: String) : MdSpan()
    data class Italic(val text: String) : MdSpan()
    data class Code(val text: String) : MdSpan()
    data class Link(val text: String, val url: String) : MdSpan()
}

private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
private val RULE = Regex("^(-{3,}|\\*{3,}|_{3,})$")
private val BULLET = Regex("^[-*+]\\s+(.*)$")
private val ORDERED = Regex("^\\d+[.)]\\s+(.*)$")
// **bold** / __bold__, `code`, [text](url), *italic* / _italic_ (underscores not inside words)
private val INLINE = Regex(
    "\\*\\*(.+?)\\*\\*|(?<!\\w)__(.+?)__(?!\\w)|`([^`]+)`|\\[([^\\]]+)]\\(([^)\\s]+)\\)|\\*([^*\\s](?:[^*]*[^*\\s])?)\\*|(?<!\\w)_([^_\\s](?:[^_]*[^_\\s])?)_(?!\\w)"
)

/**
 * Splits Markdown text into blocks: headings (#…), fenced code (```lang … ```, also when the fence
 * is never closed), bullet (-, *, +) and ordered (1. or 1)) lists, rules (---, ***, ___) and
 * paragraphs of the remaining lines, which blank lines separate and whose line breaks are kept.
 */
internal fun parseMarkdown(text: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    val paragraph = mutableListOf<String>()
    fun endParagraph() {
        if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(parseInline(paragraph.joinToString("\n")))
        paragraph.clear()
    }
    val lines = text.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i].trim()
        when {
            line.startsWith("```") -> {
                endParagraph()
                val code = mutableListOf<String>()
                while (++i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i]
                blocks += MdBlock.CodeBlock(code.joinToString("\n"), line.removePrefix("```").trim())
            }
            line.isEmpty() -> endParagraph()
            RULE.matches(line) -> { endParagraph(); blocks += MdBlock.HorizontalRule }
            HEADING.matches(line) -> {
                endParagraph()
                val (hashes, title) = HEADING.find(line)!!.destructured
                blocks += MdBlock.Heading(hashes.length, title.trim().trimEnd('#').trim())
            }
            BULLET.matches(line) || ORDERED.matches(line) -> {
                endParagraph()
                val marker = if (BULLET.matches(line)) BULLET else ORDERED
                val items = mutableListOf<List<MdSpan>>()
                while (i < lines.size && marker.matches(lines[i].trim())) {
                    items += parseInline(marker.find(lines[i].trim())!!.groupValues[1])
                    i++
                }
                i--
                blocks += if (marker == BULLET) MdBlock.BulletList(items) else MdBlock.OrderedList(items)
            }
            else -> paragraph += line
        }
        i++
    }
    endParagraph()
    return blocks
}

/** Splits one line's text into plain, bold, italic, code and link spans; unmatched markers stay plain. */
internal fun parseInline(text: String): List<MdSpan> {
    val spans = mutableListOf<MdSpan>()
    var pos = 0
    for (m in INLINE.findAll(text)) {
        if (m.range.first > pos) spans += MdSpan.Plain(text.substring(pos, m.range.first))
        val g = m.groupValues
        spans += when {
            g[1].isNotEmpty() -> MdSpan.Bold(g[1])
            g[2].isNotEmpty() -> MdSpan.Bold(g[2])
            g[3].isNotEmpty() -> MdSpan.Code(g[3])
            g[4].isNotEmpty() -> MdSpan.Link(g[4], g[5])
            g[6].isNotEmpty() -> MdSpan.Italic(g[6])
            else -> MdSpan.Italic(g[7])
        }
        pos = m.range.last + 1
    }
    if (pos < text.length) spans += MdSpan.Plain(text.substring(pos))
    return spans
}
