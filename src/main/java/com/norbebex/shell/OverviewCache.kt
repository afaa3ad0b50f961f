/*
 * Keeps the selected agent and session with the project and session lists; every field defaults to
 * null or empty.
 */
package com.norbebex.shell

data class OverviewCache(
    val selectedAgentId: String? = null,
    val selectedAgentName: String? = null,
    val selectedSessionId: String? = null,
    val projects: List<SessionProject> = emptyList(),
    val sessions: List<ChatSession> = emptyList(),
)
