/*
 * Immutable snapshot of one chat session: its optional agent, project, run and thread links,
 * status, text, approval flag and update time.
 */
package com.norbebex.shell

data class ChatSession(
    val id: String,
    val title: String,
    val agentId: String?,
    val agentName: String?,
    val projectId: String?,
    val projectName: String?,
    val status: String,
    val runId: String?,
    val threadId: String?,
    val text: String,
    val waitingApproval: Boolean,
    val updatedAt: Long,
)
