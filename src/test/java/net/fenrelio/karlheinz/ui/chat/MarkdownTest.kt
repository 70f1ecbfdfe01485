package net.fenrelio.karlheinz.ui.chat

import net.fenrelio.karlheinz.ui.chat.MdBlock.BulletList
import net.fenrelio.karlheinz.ui.chat.MdBlock.CodeBlock
import net.fenrelio.karlheinz.ui.chat.MdBlock.Heading
import net.fenrelio.karlheinz.ui.chat.MdBlock.HorizontalRule
import net.fenrelio.karlheinz.ui.chat.MdBlock.OrderedList
import net.fenrelio.karlheinz.ui.chat.MdBlock.Paragraph
import net.fenrelio.karlheinz.ui.chat.MdSpan.Bold
import net.fenrelio.karlheinz.ui.chat.MdSpan.Code
import net.fenrelio.karlheinz.ui.chat.MdSpan.Italic
import net.fenrelio.karlheinz.ui.chat.MdSpan.Link
import net.fenrelio.karlheinz.ui.chat.MdSpan.Plain
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTest {
    @Test fun parserRules() {
        val md = "# Titel #\n### Drei\nZeile eins\nZeile zwei\n\n---\n- a\n* **b**\n2. x\n3) y\n```kotlin\nval a = 1\n\n# kein Titel\n```\n#kein Titel"
        assertEquals(listOf(
            Heading(1, "Titel"), Heading(3, "Drei"), Paragraph(listOf(Plain("Zeile eins\nZeile zwei"))), HorizontalRule,
            BulletList(listOf(listOf(Plain("a")), listOf(Bold("b")))), OrderedList(listOf(listOf(Plain("x")), listOf(Plain("y")))),
            CodeBlock("val a = 1\n\n# kein Titel", "kotlin"), Paragraph(listOf(Plain("#kein Titel"))),
        ), parseMarkdown(md))
        // An unclosed fence runs to the end.
        assertEquals(listOf(CodeBlock("x\ny")), parseMarkdown("```\nx\ny"))
        assertEquals(listOf(
            Plain("a "), Bold("fett"), Plain(" "), Bold("auch"), Plain(" "), Italic("schräg"), Plain(" "), Italic("so"),
            Plain(" "), Code("**kein**"), Plain(" "), Link("Seite", "https://x.de/a"), Plain(" snake_case_name 2 * 3 * 4 **offen"),
        ), parseInline("a **fett** __auch__ *schräg* _so_ `**kein**` [Seite](https://x.de/a) snake_case_name 2 * 3 * 4 **offen"))
    }
}
