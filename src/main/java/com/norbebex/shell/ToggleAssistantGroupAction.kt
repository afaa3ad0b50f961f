package com.norbebex.shell

import androidx.compose.runtime.MutableState

/**
 * Click handler that adds or removes one assistant group id from the expanded list; item must be
 * an AssistantGroup or the cast throws.
 */
internal class ToggleAssistantGroupAction(
    private val isExpanded: Boolean,
    private val item: MessageListItem,
    private val expandedGroups: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // Assigning a new list rather than mutating the old one is what notifies state readers.
        expandedGroups.value =
            if (isExpanded) {
                expandedGroups.value.filterNot { it == (item as MessageListItem.AssistantGroup).id }
            } else {
                // Appending never checks for an existing id, so a stale handler can leave
                // duplicates in the list.
                expandedGroups.value + (item as MessageListItem.AssistantGroup).id
            }
    }
}
