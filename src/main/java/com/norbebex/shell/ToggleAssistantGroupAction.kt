package com.norbebex.shell

import androidx.compose.runtime.MutableState

/**
 * Click handler that adds or removes one assistant group id from the expanded list.
 */
internal class ToggleAssistantGroupAction(
    private val isExpanded: Boolean,
    private val item: MessageListItem.AssistantGroup,
    private val expandedGroups: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new list rather than mutating the old one is what notifies state readers.
        expandedGroups.value =
            if (isExpanded) {
                expandedGroups.value.filterNot { it == item.id }
            } else {
                // Appending never checks for an existing id, so a stale handler can leave
                // duplicates in the list.
                expandedGroups.value + item.id
            }
    }
}
