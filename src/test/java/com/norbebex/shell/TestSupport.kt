package com.norbebex.shell

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import relaystub.RelayStub

typealias ShellRule = AndroidComposeTestRule<ActivityScenarioRule<NorbeBexShellActivity>, NorbeBexShellActivity>

/** Starts the relay stand-in on a free localhost port for one test. */
class RelayRule(runMillis: Long = 300) : ExternalResource() {
    // runMillis is the delay before a started run completes.
    val stub = RelayStub(runMillis)
    override fun before() {
        stub.start()
    }
    override fun after() = stub.stop()
}

fun ShellRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Times out after 10 seconds of waiting.
 */
fun ShellRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) { hasText(text, substring) }

/** Fills the sign-in form with the stand-in's address and submits it in the given mode. */
fun ShellRule.submitAuthForm(relay: RelayStub, email: String, password: String, register: Boolean = false) {
    // The first "注册" is the mode switch.
    if (register) onAllNodesWithText("注册")[0].performClick()
    onNodeWithText("邮箱").performTextReplacement(email)
    onNodeWithText("密码").performTextReplacement(password)
    onNodeWithText("服务器地址").performTextReplacement(relay.url)
    // Index 1 is the submit button, because the mode label carries the same text.
    onAllNodesWithText(if (register) "注册" else "登录")[1].performClick()
}

/** Signs in to a new account and waits for home with the computer's status. */
fun ShellRule.signIn(relay: RelayStub, email: String = "me@example.com") {
    // The account is created directly on the relay, so only login goes through the form; the false
    // result for an existing email is ignored.
    relay.addAccount(email, "secret1")
    submitAuthForm(relay, email, "secret1")
    waitForText("当前电脑已在线")
}
