/*
 * Turns message text into a flat list of MarkdownBlock values in one pass over its lines. Each
 * loop turn consumes one or more lines, and plain lines collect in a paragraph buffer that is
 * flushed when a blank line or another block begins. The order of checks matters: fences come
 * first, so lines inside them are never read as tables, quotes or lists.
 */
package com.norbebex.shell

/**
 * "-", "*" or "+" followed by whitespace; group 1 is the item text.
 */
private val BulletLine = Regex("^\\s*[-*+]\\s+(.*)$")
/**
 * Digits then "." or ")", as in "2) item".
 */
private val NumberedLine = Regex("^\\s*\\d+[.)]\\s+(.*)$")
/**
 * Matches lines like "| --- | :---: |", with at least three dashes per cell and optional outer
 * pipes.
 */
private val TableSeparator = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")

/**
 * Splits a message into MarkdownBlock kinds. A fence that is never closed runs to the end, and a
 * table needs a header line followed by a separator line.
 */
fun parseMarkdownBlocks(text: String): List<MarkdownBlock> {
    // CRLF is normalized so no line keeps a trailing carriage return.
    val lines = text.replace("\r\n", "\n").split("\n")
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    fun flushParagraph() {
        if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(paragraph.joinToString("\n"))
        paragraph.clear()
    }
    fun tableCells(line: String) = line.trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trim()
        when {
            trimmed.startsWith("```") -> {
                flushParagraph()
                val code = mutableListOf<String>()
                // Skips the opening fence. The closing fence is skipped by the index++ at the
                // bottom, and an unclosed fence stops at the end.
                index++
                while (index < lines.size && !lines[index].trim().startsWith("```")) code += lines[index++]
                // "```kotlin" gives language "kotlin", and a bare fence gives an empty language.
                blocks += MarkdownBlock.CodeFence(trimmed.removePrefix("```").trim(), code.joinToString("\n"))
            }
            trimmed.isEmpty() -> flushParagraph()
            trimmed.startsWith("|") && index + 1 < lines.size && TableSeparator.matches(lines[index + 1]) -> {
                flushParagraph()
                val headers = tableCells(line)
                val rows = mutableListOf<List<String>>()
                // Skips both the header line and the separator line.
                index += 2
                while (index < lines.size && lines[index].trim().startsWith("|")) {
                    val cells = tableCells(lines[index++])
                    // Rows are fitted to the header count: with 3 headers, "|a|b|" gives a, b and
                    // an empty cell, and extra cells are dropped.
                    rows += List(headers.size) { cells.getOrElse(it) { "" } }
                }
                blocks += MarkdownBlock.Table(headers, rows)
                continue
            }
            trimmed.startsWith(">") -> {
                flushParagraph()
                val quote = mutableListOf<String>()
                while (index < lines.size && lines[index].trim().startsWith(">")) {
                    quote += lines[index++].trim().removePrefix(">").trim()
                }
                blocks += MarkdownBlock.Quote(quote)
                continue
            }
            // A bullet list ends at the first numbered line, which then starts its own list. A
            // blank line also ends a list.
            BulletLine.matches(line) || NumberedLine.matches(line) -> {
                flushParagraph()
                val pattern = if (BulletLine.matches(line)) BulletLine else NumberedLine
                val items = mutableListOf<String>()
                while (index < lines.size && pattern.matches(lines[index])) {
                    items += pattern.find(lines[index++])!!.groupValues[1]
                }
                blocks += if (pattern == BulletLine) MarkdownBlock.BulletList(items) else MarkdownBlock.NumberedList(items)
                continue
            }
            else -> paragraph += line
        }
        index++
    }
    // Flushes text that runs to the end without a blank line.
    flushParagraph()
    return blocks
}
