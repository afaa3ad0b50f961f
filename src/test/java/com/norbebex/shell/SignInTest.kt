package com.norbebex.shell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val relay = RelayRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<NorbeBexShellActivity>()

    @Test
    fun signInOpensHomeWithTheComputersStatus() {
        rule.signIn(relay.stub)
        assertTrue(rule.hasText("修复登录页"))
    }

    @Test
    fun wrongPasswordShowsTheRelaysErrorOnTheForm() {
        relay.stub.addAccount("me@example.com", "secret1")
        rule.submitAuthForm(relay.stub, "me@example.com", "wrong-password")
        rule.waitForText("邮箱或密码错误")
        assertTrue(rule.hasText("服务器地址"))
    }

    @Test
    fun registeringSignsTheNewAccountIn() {
        rule.submitAuthForm(relay.stub, "new@example.com", "secret1", register = true)
        rule.waitForText("当前电脑已在线")
    }

    @Test
    fun restartShowsTheCachedOverviewWithTheRelayStopped() {
        rule.signIn(relay.stub)
        rule.waitForText("修复登录页")
        relay.stub.stop()
        rule.activityRule.scenario.recreate()
        rule.waitForText("整理文档")
        assertTrue(rule.hasText("修复登录页"))
    }
}
