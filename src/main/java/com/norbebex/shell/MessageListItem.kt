package com.norbebex.shell

/**
 * Each item exposes a stable id, usable as a list key.
 */
private sealed interface MessageListItem {
    val id: String

    data class Single(val message: ChatMessage) : MessageListItem {
        override val id: String = message.id
    }

    data class AssistantGroup(
        val folded: List<ChatMessage>,
        val latest: ChatMessage,
    ) : MessageListItem {
        /**
         * Throws on an empty folded list, so a group always needs at least one folded message; the
         * id is derived from the first folded and latest ids.
         */
        override val id: String = "assistant-group-${folded.first().id}-${latest.id}"
    }
}
