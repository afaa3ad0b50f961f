/*
 * Immutable snapshot of the home screen: connection flags and status text, relay URL, agent,
 * project and session lists with current selections, and loaded messages.
 */
package com.norbebex.shell

/**
 * Defaults give the starting state: both connection flags false, nothing selected, all lists
 * empty.
 */
data class HomeUiState(
    val isConnected: Boolean = false,
    val relayConnected: Boolean = false,
    val statusText: String = "正在连接…",
    val relayHttpUrl: String = DEFAULT_RELAY_HTTP_URL,
    val agents: List<AgentSummary> = emptyList(),
    val selectedAgentId: String? = null,
    val selectedAgentName: String? = null,
    val projects: List<SessionProject> = emptyList(),
    val sessions: List<ChatSession> = emptyList(),
    val selectedSessionId: String? = null,
    val loadingMessagesThreadId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val sessionMessagePreviews: Map<String, SessionMessagePreview> = emptyMap()
)
