/*
 * Plain JUnit tests, with no activity or relay, of two pure functions: the splitter that turns
 * markdown text into typed blocks, and the builder that folds chat messages into list items.
 */
package com.norbebex.shell

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageRulesTest {
    @Test
    fun markdownSplitsIntoBlockKinds() {
        // A blank line ends a paragraph, while blank lines inside a fence are kept. Dash and star
        // bullets join one list, and "1." and "2)" join one numbered list. A short table row is
        // padded with an empty cell. A fence left open at the end still yields a block with an
        // empty language.
        val text = "标题段落\n第二行\n\n```kotlin\nval x = 1\n\nprintln(x)\n```\n- a\n* b\n1. one\n2) two\n> 引用\n> 续\n" +
            "| 名称 | 值 |\n| --- | --- |\n| x | 1 |\n| y |\n结尾\n```\n未闭合"
        assertEquals(
            listOf(
                MarkdownBlock.Paragraph("标题段落\n第二行"),
                MarkdownBlock.CodeFence("kotlin", "val x = 1\n\nprintln(x)"),
                MarkdownBlock.BulletList(listOf("a", "b")),
                MarkdownBlock.NumberedList(listOf("one", "two")),
                MarkdownBlock.Quote(listOf("引用", "续")),
                MarkdownBlock.Table(listOf("名称", "值"), listOf(listOf("x", "1"), listOf("y", ""))),
                MarkdownBlock.Paragraph("结尾"),
                MarkdownBlock.CodeFence("", "未闭合"),
            ),
            parseMarkdownBlocks(text)
        )
        // Pipe rows without a separator line of dashes stay one plain paragraph.
        assertEquals(listOf(MarkdownBlock.Paragraph("| a |\n| b |")), parseMarkdownBlocks("| a |\n| b |"))
    }

    @Test
    fun assistantMessagesOfOneRunFoldIntoAGroup() {
        fun user(id: String) = ChatMessage(id, MessageRole.User, id)
        fun assistant(id: String, type: String? = null) = ChatMessage(id, MessageRole.Assistant, id, eventType = type)
        val lone = assistant("a0")
        val question = user("q1")
        val started = assistant("a1", "run_started")
        val spoken = assistant("a2", "speak")
        val next = assistant("a3", "run_started")
        val done = assistant("a4", "run_completed")
        // An assistant message with no run_started before it stays single. Each run_started opens
        // a group that folds in the following assistant messages, keeping the last one apart from
        // the earlier list. A new run_started starts a fresh group even without a run_completed.
        assertEquals(
            listOf(
                MessageListItem.Single(lone),
                MessageListItem.Single(question),
                MessageListItem.AssistantGroup(listOf(started), spoken),
                MessageListItem.AssistantGroup(listOf(next), done),
            ),
            buildMessageListItems(listOf(lone, question, started, spoken, next, done))
        )
    }
}
