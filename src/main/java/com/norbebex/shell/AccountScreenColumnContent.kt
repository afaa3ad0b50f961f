/*
 * Renders two full-width text buttons for the agent passed as action. Each button first clears
 * selectedAgentAction and then reports its outcome through pendingActionMessage, which the caller
 * owns and displays.
 */
package com.norbebex.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Actions for the selected computer: member management (not available yet) and deletion.
@Composable
internal fun AccountScreenColumnContent(
    selectedAgentAction: MutableState<AgentSummary?>,
    pendingActionMessage: MutableState<String?>,
    onDeleteAgent: (String, (Boolean, String?) -> Unit) -> Unit,
    action: AgentSummary,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Calls no callback: it only closes the selection and posts a fixed message.
        TextButton(
            onClick = {
                selectedAgentAction.value = null
                pendingActionMessage.value = "成员管理暂未接入"
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("成员管理") }
        // Closes the selection before the delete result arrives, then hands action.id and a
        // callback to onDeleteAgent. On success the message is the deletion text; on failure it is
        // the returned message, or a generic failure text when that message is null.
        TextButton(
            onClick = {
                selectedAgentAction.value = null
                onDeleteAgent(action.id) { success, message ->
                    pendingActionMessage.value = if (success) "电脑已删除" else message ?: "删除失败"
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("删除电脑") }
    }
}
