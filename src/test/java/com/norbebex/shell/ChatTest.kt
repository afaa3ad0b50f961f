package com.norbebex.shell

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relaystub.RelayStub

/** A document provider for the picker's result. */
class FakeDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("plan.txt", 42L)) }
    override fun getType(uri: Uri) = "text/plain"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule(order = 0) val relay = RelayRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<NorbeBexShellActivity>()

    private fun openSession(stub: RelayStub = relay.stub) {
        rule.signIn(stub)
        rule.waitForText("修复登录页")
        rule.onNodeWithText("修复登录页").performClick()
        rule.waitForText("登录按钮为什么没反应？")
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("发送").performClick()
    }

    private fun notificationTitles() = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun openingSessionShowsItsStoredMessages() {
        openSession()
        assertTrue(rule.hasText("点击事件没有绑定，已经补上。"))
    }

    @Test
    fun sendShowsTheMessageTheReplyTheEndLabelAndNotifies() {
        openSession()
        send("你好")
        assertTrue(rule.hasText("你好"))
        rule.waitForText("运行完成")
        assertTrue(rule.hasText("已完成："))
        assertEquals(listOf("运行完成"), notificationTitles())

        rule.onNodeWithText("展开 2 条").performClick()
        assertTrue(rule.hasText("收到：你好"))
        rule.onNodeWithText("收起 2 条").performClick()
        assertFalse(rule.hasText("收到：你好"))
    }

    @Test
    fun replyWithCodeAndListIsDrawnAsThoseBlocks() {
        openSession()
        send("```kotlin\nval x = 1\n```\n- 第一项\n- 第二项")
        rule.waitForText("运行完成")
        assertEquals(2, rule.onAllNodesWithText("• 第一项").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("val x = 1").fetchSemanticsNodes().size)
        assertTrue(rule.hasText("kotlin"))
    }

    @Test
    fun attachedFileIsNamedInTheSentText() {
        Robolectric.setupContentProvider(FakeDocuments::class.java, "com.norbebex.test.docs")
        openSession()
        rule.onNodeWithText("附件").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(
            picker.intent,
            Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.norbebex.test.docs/plan"))
        )
        rule.waitForText("plan.txt")
        send("看看这个")
        rule.waitForText("运行完成")
        val sent = relay.stub.userTexts().last()
        assertTrue(sent, sent.startsWith("看看这个") && "plan.txt: content://com.norbebex.test.docs/plan" in sent)
        assertFalse(rule.hasText("移除"))
    }

    @Test
    fun stopDuringRunEndsInRunCancelled() {
        val stub = RelayStub(runMillis = 600_000).apply { start() }
        try {
            openSession(stub)
            send("跑一个长任务")
            rule.waitForText("收到：跑一个长任务")
            assertTrue(notificationTitles().isEmpty())
            rule.onNodeWithText("停止").performClick()
            rule.waitForText("已停止")
            assertFalse(rule.hasText("停止"))
        } finally {
            stub.stop()
        }
    }
}
