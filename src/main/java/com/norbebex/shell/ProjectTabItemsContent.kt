/*
 * Renders one project-tab row as an AgentProjectSection for the AgentProjectGroup at the given
 * index. Expansion comes from two shared sets: the agent's agentGroupKey must be in
 * expandedAgentIds, and the whole expandedProjectIds set is passed down. Two toggle handlers are
 * cached in the composer and rebuilt only when their inputs change. They write into those same
 * sets, so clicks recompose the section.
 */
package com.norbebex.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ProjectTabItemsContent(
    private val items: List<AgentProjectGroup>,
    private val uiState: HomeUiState,
    private val expandedAgentIds: MutableState<Set<String>>,
    private val expandedProjectIds: MutableState<Set<String>>,
    private val onSelectSession: (ChatSession) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // As in the message-list rows, bits 6 get 4 or 2 for a changed or unchanged scope and bits
        // 48 get 32 or 16 for the index, unless the caller already set them.
        val dirty: Int = if (changed and 6 == 0) changed or if (composer.changed(scope)) 4 else 2 else changed
        val dirty1: Int = if (changed and 48 == 0) dirty or if (composer.changed(index)) 32 else 16 else dirty
        // The row is skipped only when dirty1 and 147 is 146, meaning scope and index are
        // unchanged with bit 128 set and bit 1 clear.
        if (dirty1 and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val group = items[index]
            composer.startReplaceGroup(103129321)
            AgentProjectSection(
                group = group,
                expanded = group.agent.agentGroupKey() in expandedAgentIds.value,
                expandedProjectIds = expandedProjectIds.value,
                selectedSessionId = uiState.selectedSessionId,
                sessionMessagePreviews = uiState.sessionMessagePreviews,
                onToggleAgent = run {
                    composer.startReplaceGroup(1943001816)
                    // Rebuilt when the group instance or the state holder changes, because the
                    // action holds the group and computes its key on each click.
                    val invalid = composer.changedInstance(group) or composer.changed(expandedAgentIds)
                    val remembered = composer.rememberedValue()
                    val value =
                        if (invalid || remembered == Composer.Empty) {
                            val action = ToggleAgentGroupAction(group, expandedAgentIds)
                            composer.updateRememberedValue(action)
                            action
                        } else {
                            remembered
                        }
                    composer.endReplaceGroup()
                    value as () -> Unit
                },
                onToggleProject = run {
                    composer.startReplaceGroup(1943014461)
                    // Keyed only on the state holder, because the project key arrives as the call
                    // argument and one action can serve any project key.
                    val invalid = composer.changed(expandedProjectIds)
                    val remembered = composer.rememberedValue()
                    val value =
                        if (invalid || remembered == Composer.Empty) {
                            val action = ToggleProjectAction(expandedProjectIds)
                            composer.updateRememberedValue(action)
                            action
                        } else {
                            remembered
                        }
                    composer.endReplaceGroup()
                    value as (String) -> Unit
                },
                onSelectSession = onSelectSession,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
