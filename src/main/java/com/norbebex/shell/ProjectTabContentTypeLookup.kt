package com.norbebex.shell

/**
 * Maps a lazy-list index to the caller's content type for that group; index must be within items.
 */
class ProjectTabContentTypeLookup(
    private val contentType: Function1<AgentProjectGroup, Any?>,
    private val items: List<AgentProjectGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
