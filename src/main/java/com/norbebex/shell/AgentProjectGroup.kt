/*
 * Pairs an agent, which may be null, with its project groups.
 */
package com.norbebex.shell

data class AgentProjectGroup(
    val agent: AgentSummary?,
    val projects: List<ProjectGroup>,
)
