package com.norbebex.shell

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val relay = RelayRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<NorbeBexShellActivity>()

    @Test
    fun signInOpensHomeWithTheComputersStatus() {
        rule.signIn(relay.stub)
        rule.waitForText("修复登录页")
    }

    @Test
    fun liveConnectionReconnectsAfterADrop() {
        rule.signIn(relay.stub)
        val port = relay.stub.url.substringAfterLast(':').toInt()
        relay.stub.stop()
        rule.waitForText("连接已断开，正在重连…")
        relay.stub.start(port)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitForText("当前电脑已在线")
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
