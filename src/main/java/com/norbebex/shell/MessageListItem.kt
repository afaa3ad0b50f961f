package com.norbebex.shell

/**
 * Each item exposes a stable id, usable as a list key.
 */
sealed interface MessageListItem {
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

/**
 * A user message stays Single. Consecutive assistant messages of one run (a run_started message
 * begins a new one) fold into an AssistantGroup with the latest in view; a lone one stays Single.
 */
fun buildMessageListItems(messages: List<ChatMessage>): List<MessageListItem> {
    val items = mutableListOf<MessageListItem>()
    val run = mutableListOf<ChatMessage>()
    fun flushRun() {
        when (run.size) {
            0 -> Unit
            1 -> items += MessageListItem.Single(run.single())
            else -> items += MessageListItem.AssistantGroup(run.dropLast(1), run.last())
        }
        run.clear()
    }
    for (message in messages) {
        if (message.role == MessageRole.User) {
            flushRun()
            items += MessageListItem.Single(message)
        } else {
            if (message.eventType == "run_started") flushRun()
            run += message
        }
    }
    flushRun()
    return items
}
