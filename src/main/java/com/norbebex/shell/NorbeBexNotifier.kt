/*
 * Posts high-priority system notifications for a fixed set of run event types on one app channel.
 * notifyImportantEvent first drops unknown types, disabled notifications and blank text, then
 * makes sure the channel exists, picks a title by type and posts. ensureChannels can also be
 * called on its own beforehand.
 */
package com.norbebex.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 为重要运行事件发送系统通知。
 */
class NorbeBexNotifier(private val context: Context) {
    fun ensureChannels() {
        // Returns without creating a channel if the notification service is unavailable.
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            IMPORTANT_CHANNEL_ID,
            "NorbeBex 重要事件",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "任务完成、失败和需要确认时的通知"
        }
        // Creating a channel whose ID already exists only updates its name and description, so
        // repeated calls do not fail.
        notificationManager.createNotificationChannel(channel)
    }

    fun areNotificationsEnabled(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun notifyImportantEvent(type: String, text: String, runId: String? = null) {
        // run_cancelled and safety_risk pass this filter but have no title of their own, so they
        // show "NorbeBex".
        if (!isImportantEvent(type)) return
        if (!areNotificationsEnabled()) return
        // Blank text returns early because the notification body would be empty.
        if (text.isBlank()) return

        ensureChannels()
        val title = when (type) {
            "run_completed" -> "运行完成"
            "run_failed" -> "运行失败"
            "stuck" -> "运行卡住"
            "needs_approval" -> "需要确认"
            else -> "NorbeBex"
        }
        val notification = NotificationCompat.Builder(context, IMPORTANT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        try {
            // The ID is the hash of runId, or of type when runId is null, so a later event for the
            // same run replaces the earlier notification.
            NotificationManagerCompat.from(context).notify((runId ?: type).hashCode(), notification)
        } catch (_: RuntimeException) {
            // 通知发送失败时静默忽略。
        }
    }

    private companion object {
        const val IMPORTANT_CHANNEL_ID = "norbebex_important"

        /**
         * Only these six type strings pass; any other string is dropped.
         */
        fun isImportantEvent(type: String): Boolean = when (type) {
            "run_completed", "run_failed", "run_cancelled", "stuck", "needs_approval", "safety_risk" -> true
            else -> false
        }
    }
}
