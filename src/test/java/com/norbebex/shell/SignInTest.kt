/*
 * Robolectric tests of signing in and of the live connection to the relay stub, which RelayRule
 * starts before the activity launches for each test. Most tests go through the real form. The
 * shared signIn helper seeds an account, submits the form, and waits for the current computer's
 * online status before the test continues. The connection tests stop and restart the stub, or
 * drive a second RelayMobileClient directly. They record its listener callbacks and advance the
 * main looper's clock, so any retries the client schedules run without real waiting.
 */
package com.norbebex.shell

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // The overview's send has finished, so no late send error replaces the disconnect status.
        rule.waitForText("修复登录页")
        // Keeps the same port so the client, which still holds the old URL, can reach the
        // restarted stub.
        val port = relay.stub.url.substringAfterLast(':').toInt()
        relay.stub.stop()
        rule.waitForText("连接已断开，正在重连…")
        relay.stub.start(port)
        // Advances the main looper's clock by three seconds, so a reconnect the app has scheduled
        // on it runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitForText("当前电脑已在线")
    }

    @Test
    fun connectingAgainOrSendingWhileConnectingKeepsOneLiveStream() {
        rule.signIn(relay.stub)
        // Reuses the token that sign-in stored, so a second client can authenticate to the same
        // stub account.
        val token = rule.activity.getSharedPreferences("norbebex_shell", 0).getString("auth_token", null)!!
        val calls = mutableListOf<String>()
        // A dynamic proxy implements every Listener method and only records the name of each
        // method called.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RelayMobileClient.Listener::class.java)) { _, method, _ ->
            calls += method.name
        } as RelayMobileClient.Listener
        // The agent supplier always answers with the first seeded computer's id.
        val client = RelayMobileClient(relay.stub.url, token, { "agent-1" }, listener)
        val looper = shadowOf(Looper.getMainLooper())
        // The real sleep lets the stub's HTTP threads make progress. Advancing the looper then
        // runs whatever callbacks were posted meanwhile.
        fun settle(seconds: Long) {
            Thread.sleep(500)
            looper.idleFor(Duration.ofSeconds(seconds))
        }
        // A send while the first attempt is under way asks for no reconnect of its own.
        client.connect()
        assertFalse(client.requestOverview())
        settle(3)
        // A connect() over an open stream leaves the replaced reader quiet.
        client.connect()
        settle(3)
        settle(3)
        // Expects one onConnecting per connect() call and no onDisconnected. Neither the send made
        // while connecting nor the replaced stream caused an extra attempt.
        assertEquals(listOf("onConnecting", "onConnecting"), calls.filter { it == "onConnecting" || it == "onDisconnected" })
        assertTrue(client.requestOverview())
        client.close()
    }

    @Test
    fun disabledRegistrationOffersSignInAlone() {
        rule.runOnUiThread {
            val view = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
            // Swaps the activity's content for the login form alone, passing false as the third
            // argument, which the test expects to leave out the register option.
            view.setContent { LoginRoute("", relay.stub.url, false) { _, _, _, _, _ -> } }
        }
        rule.waitForIdle()
        assertFalse(rule.hasText("注册"))
    }

    @Test
    fun wrongPasswordShowsTheRelaysErrorOnTheForm() {
        relay.stub.addAccount("me@example.com", "secret1")
        rule.submitAuthForm(relay.stub, "me@example.com", "wrong-password")
        rule.waitForText("邮箱或密码错误")
        // The server-address field is still shown, so the form stayed open with the error.
        assertTrue(rule.hasText("服务器地址"))
    }

    @Test
    fun registeringSignsTheNewAccountIn() {
        // No addAccount call here: registering through the form creates the account, and the stub
        // seeds it with the same computers.
        rule.submitAuthForm(relay.stub, "new@example.com", "secret1", register = true)
        rule.waitForText("当前电脑已在线")
    }

    @Test
    fun restartShowsTheCachedOverviewWithTheRelayStopped() {
        rule.signIn(relay.stub)
        rule.waitForText("修复登录页")
        relay.stub.stop()
        // The stub is stopped before the recreate, so the session titles can only come from data
        // the app cached.
        rule.activityRule.scenario.recreate()
        rule.waitForText("整理文档")
        assertTrue(rule.hasText("修复登录页"))
    }
}
