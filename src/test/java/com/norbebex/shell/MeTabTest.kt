/*
 * Robolectric compose tests of the account tab, which lists the signed-in account's computers.
 * They cover switching which computer is current and deleting a computer, both when the stub still
 * has it and when it no longer does. Every test opens the tab through openMeTab, which signs in
 * first and waits for the computer list to load.
 */
package com.norbebex.shell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    @get:Rule(order = 0) val relay = RelayRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<NorbeBexShellActivity>()

    private fun openMeTab() {
        rule.signIn(relay.stub)
        rule.onNodeWithText("我的").performClick()
        // Waits on the second seeded computer's name, which shows only once the tab has fetched
        // the agents list.
        rule.waitForText("笔记本")
    }

    @Test
    fun listsBothComputersWithTheirStatus() {
        openMeTab()
        assertTrue(rule.hasText("工作站（当前）"))
        // The stub seeds the first computer online and the second offline, each with role owner
        // and the account's email, so each status line appears once.
        assertTrue(rule.hasText("online · owner · me@example.com"))
        assertTrue(rule.hasText("offline · owner · me@example.com"))
    }

    @Test
    fun choosingTheOtherComputerShowsItsProjects() {
        openMeTab()
        rule.onNodeWithText("笔记本").performClick()
        rule.waitForText("笔记本（当前）")
        rule.onNodeWithText("项目").performClick()
        rule.waitForText("笔记本")
        rule.onNodeWithText("笔记本").performClick()
        // After the switch, the listed projects come from the second computer's seed, and the
        // first computer's project is gone.
        assertTrue(rule.hasText("notes"))
        assertFalse(rule.hasText("shell-app"))
    }

    @Test
    fun deletingAComputerRemovesItAndSaysSo() {
        openMeTab()
        // Index 1 picks the actions button of the second computer, because the stub returns the
        // computers in seed order.
        rule.onAllNodesWithText("操作")[1].performClick()
        rule.onNodeWithText("删除电脑").performClick()
        rule.waitForText("电脑已删除")
        assertFalse(rule.hasText("笔记本"))
    }

    @Test
    fun deletingAComputerTheRelayNoLongerHasShowsItsError() {
        openMeTab()
        // Lets the tab's own refresh of the list land first.
        Thread.sleep(500)
        rule.waitForIdle()
        // Removes the computer in the stub only, so the app still lists it. The delete request
        // then gets the stub's 404 error text, and the computer stays on screen.
        relay.stub.forgetAgent("me@example.com", "agent-2")
        rule.onAllNodesWithText("操作")[1].performClick()
        rule.onNodeWithText("删除电脑").performClick()
        rule.waitForText("电脑不存在")
        assertTrue(rule.hasText("笔记本"))
    }
}
