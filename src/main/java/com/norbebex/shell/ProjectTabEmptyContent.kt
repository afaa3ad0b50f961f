/*
 * Lazy-list item body for a project tab with no rows. It picks the text for EmptyTabState from the
 * search query and the UI state.
 */
package com.norbebex.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ProjectTabEmptyContent(
    private val searchQuery: String,
    private val uiState: HomeUiState,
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
                157082410,
                dirty,
                -1,
                "com.norbebex.shell.ProjectTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:863)",
            )
        }
        EmptyTabState(
            text =
                when {
                    searchQuery.isNotBlank() -> "没有匹配的项目或会话"
                    uiState.agents.isEmpty() -> "暂无电脑"
                    uiState.isConnected -> "暂无项目"
                    else -> uiState.statusText
                },
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
