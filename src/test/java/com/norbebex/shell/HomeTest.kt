/*
 * Compose UI tests under Robolectric that sign in against the in-memory relay stub and check both
 * home tabs: the conversation list built from the seeded sessions, and the project tree with its
 * search filter. RelayRule has order 0, so the stub is listening before the order-1 compose rule
 * launches the activity.
 */
package com.norbebex.shell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val relay = RelayRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<NorbeBexShellActivity>()

    @Test
    fun conversationsTabListsSessionsWithStatusAndPreview() {
        rule.signIn(relay.stub)
        rule.waitForText("整理文档")
        assertTrue(rule.hasText("修复登录页"))
        // The test expects exactly two matches. The stub seeds one completed session in each of
        // the first computer's two projects, and the second computer's completed session is not
        // counted here.
        assertEquals(2, rule.onAllNodesWithText("已完成").fetchSemanticsNodes().size)
        assertTrue(rule.hasText("点击事件没有绑定，已经补上。"))
    }

    @Test
    fun projectsTabGroupsExpandCollapseAndSearch() {
        rule.signIn(relay.stub)
        rule.onNodeWithText("项目").performClick()
        rule.waitForText("工作站")
        // Projects start collapsed under their computer's group, so a project name stays hidden
        // until that group is tapped.
        assertFalse(rule.hasText("shell-app"))
        rule.onNodeWithText("工作站").performClick()
        rule.onNodeWithText("shell-app").performClick()
        assertTrue(rule.hasText("relay-docs"))
        assertTrue(rule.hasText("修复登录页"))
        // A second tap on the same project collapses it again, and its session title disappears.
        rule.onNodeWithText("shell-app").performClick()
        assertFalse(rule.hasText("修复登录页"))

        // onNode needs a single match, so the search field must be the only node with a set-text
        // action. A query that matches a session title keeps that session's project and drops the
        // others.
        rule.onNode(hasSetTextAction()).performTextReplacement("整理")
        assertTrue(rule.hasText("relay-docs"))
        assertFalse(rule.hasText("shell-app"))
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        assertTrue(rule.hasText("没有匹配的项目或会话"))
    }
}
