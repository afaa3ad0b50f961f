/*
 * Pairs one SessionProject with a list of ChatSession entries.
 */
package com.norbebex.shell

data class ProjectGroup(
    val project: SessionProject,
    val sessions: List<ChatSession>,
)
