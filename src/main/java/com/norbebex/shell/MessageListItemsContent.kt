/*
 * Renders one message-list row: a MessageBubble for a Single item, or an AssistantMessageGroup for
 * an AssistantGroup, which is expanded when its id is in expandedGroups. The group's click handler
 * is a cached ToggleAssistantGroupAction that writes back to that same state, so a click
 * recomposes the row with the opposite flag.
 */
package com.norbebex.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class MessageListItemsContent(
    private val items: List<MessageListItem>,
    private val expandedGroups: MutableState<List<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 6 track the scope: when the caller left them 0, 4 is added if the scope changed and
        // 2 if not. The next line gives bits 48 the value 32 or 16 for the index in the same way.
        val dirty: Int = if (changed and 6 == 0) changed or if (composer.changed(scope)) 4 else 2 else changed
        val dirty1: Int = if (changed and 48 == 0) dirty or if (composer.changed(index)) 32 else 16 else dirty
        // Example: changed = 128 with scope and index unchanged gives 130, then 146, and 146 and
        // 147 = 146, so the row is skipped when the composer allows it.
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
            val item = items[index]
            composer.startReplaceGroup(832225415)
            if (item is MessageListItem.Single) {
                composer.startReplaceGroup(-1081531481)
                MessageBubble(item.message, composer, 0)
                composer.endReplaceGroup()
            } else if (item is MessageListItem.AssistantGroup) {
                composer.startReplaceGroup(832369130)
                val expanded = expandedGroups.value.contains(item.id)
                composer.startReplaceGroup(-1081520765)
                // The cached action captures expanded when it is created, so it must be rebuilt
                // when that flag flips, or a click would repeat the old toggle direction.
                val invalid = composer.changed(expandedGroups) or composer.changed(expanded) or composer.changedInstance(item)
                val remembered = composer.rememberedValue()
                val value =
                    if (invalid || remembered == Composer.Empty) {
                        val action = ToggleAssistantGroupAction(expanded, item, expandedGroups)
                        composer.updateRememberedValue(action)
                        action
                    } else {
                        remembered
                    }
                composer.endReplaceGroup()
                AssistantMessageGroup(item, expanded, value as () -> Unit, composer, 0)
                composer.endReplaceGroup()
            } else {
                // Any other item kind throws, and the replace group is closed first so start and
                // end calls stay paired.
                composer.startReplaceGroup(-1081532676)
                composer.endReplaceGroup()
                throw kotlin.NoWhenBranchMatchedException()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
