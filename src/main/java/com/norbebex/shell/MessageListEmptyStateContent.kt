/*
 * Lazy-list item body that shows EmptyConversationState for the selected session. It passes the
 * session text only when that text is non-blank, so no session, null text or whitespace-only text
 * all pass null.
 */
package com.norbebex.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MessageListEmptyStateContent(
    private val selectedSession: ChatSession?,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) = invokeItem(scope, composer, changed)

    fun invokeItem(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val dirty: Int =
            if (changed and 17 == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            } else {
                changed
            }
        if (isTraceInProgress()) {
            traceEventStart(
                -1476001088,
                dirty,
                -1,
                "com.norbebex.shell.MessageList.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:1695)",
            )
        }
        EmptyConversationState(
            selectedSession?.text?.takeIf { it.isNotBlank() },
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
