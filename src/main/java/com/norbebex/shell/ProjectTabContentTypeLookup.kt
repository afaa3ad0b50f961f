/*
 * Maps a lazy-list index to the content type of the project group there.
 */
package com.norbebex.shell

class ProjectTabContentTypeLookup(
    private val contentType: (AgentProjectGroup) -> Any?,
    private val items: List<AgentProjectGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
