/*
 * Describes a project by id and name, its optional agent and repository path, its conversation
 * count and update time.
 */
package com.norbebex.shell

data class SessionProject(
    val id: String,
    val name: String,
    val agentId: String?,
    val agentName: String?,
    val repoPath: String?,
    val conversationCount: Int,
    val updatedAt: Long,
)
