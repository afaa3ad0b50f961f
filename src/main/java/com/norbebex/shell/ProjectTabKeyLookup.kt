/*
 * Maps a lazy-list index to the key of the project group there.
 */
package com.norbebex.shell

class ProjectTabKeyLookup(
    private val key: (AgentProjectGroup) -> Any,
    private val items: List<AgentProjectGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
