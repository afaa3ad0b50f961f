/*
 * Click handler that flips one agent's expansion by adding or removing its agentGroupKey in the
 * shared set. It reads the current set on each call, so repeated clicks alternate.
 */
package com.norbebex.shell

import androidx.compose.runtime.MutableState

internal class ToggleAgentGroupAction(
    private val group: AgentProjectGroup,
    private val expandedAgentIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val key = group.agent.agentGroupKey()
        expandedAgentIds.value =
            if (key in expandedAgentIds.value) {
                expandedAgentIds.value - key
            } else {
                expandedAgentIds.value + key
            }
    }
}
