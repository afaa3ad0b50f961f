/*
 * Immutable record of one chat entry; only id, role and text are required, and createdAt defaults
 * to construction time.
 */
package com.norbebex.shell

data class ChatMessage(
    val id: String,
    val role: MessageRole,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val eventType: String? = null,
    val eventId: String? = null,
    val sequence: Long? = null,
    val messageId: String? = null,
    val mode: String? = null,
    val approvalId: String? = null
)
