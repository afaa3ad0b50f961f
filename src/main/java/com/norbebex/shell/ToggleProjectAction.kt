/*
 * Click handler that flips the given project key in the shared expanded set, adding it when absent
 * and removing it when present, with no per-project state held.
 */
package com.norbebex.shell

import androidx.compose.runtime.MutableState

internal class ToggleProjectAction(
    private val expandedProjectIds: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(projectKey: String) {
        expandedProjectIds.value =
            if (projectKey in expandedProjectIds.value) {
                expandedProjectIds.value - projectKey
            } else {
                expandedProjectIds.value + projectKey
            }
    }
}
