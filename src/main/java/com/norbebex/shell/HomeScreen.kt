package com.norbebex.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

fun AgentSummary?.agentGroupKey(): String = this?.id ?: "unknown-agent"

/**
 * The projects grouped by computer (agent null when it is unknown), each with its sessions. A
 * query keeps the projects whose name matches, or else their sessions whose title matches.
 */
fun groupProjects(uiState: HomeUiState, query: String): List<AgentProjectGroup> {
    val needle = query.trim()
    return uiState.projects.groupBy { it.agentId }.map { (agentId, projects) ->
        AgentProjectGroup(
            agent = uiState.agents.firstOrNull { it.id == agentId },
            projects = projects.mapNotNull { project ->
                val sessions = uiState.sessions.filter { it.projectId == project.id }
                when {
                    needle.isEmpty() || project.name.contains(needle, ignoreCase = true) -> ProjectGroup(project, sessions)
                    else -> sessions.filter { it.title.contains(needle, ignoreCase = true) }
                        .takeIf { it.isNotEmpty() }
                        ?.let { ProjectGroup(project, it) }
                }
            },
        )
    }.filter { it.projects.isNotEmpty() }
}

fun sessionStatusBadge(status: String): Pair<String, SessionStatusBadgeColors> = when (status) {
    "running" -> "运行中" to SessionStatusBadgeColors(Color(0xFFE8FBFF), Color(0xFF00A6FF), Color(0xFF005C8F))
    "completed" -> "已完成" to SessionStatusBadgeColors(Color(0xFFE3F7EA), Color(0xFF5BB974), Color(0xFF1B6B35))
    "failed" -> "失败" to SessionStatusBadgeColors(Color(0xFFFDE4E2), Color(0xFFE57368), Color(0xFFB3261E))
    "waiting_approval" -> "待确认" to SessionStatusBadgeColors(Color(0xFFFFF1D6), Color(0xFFE0A030), Color(0xFF8A5A00))
    "cancelled" -> "已停止" to SessionStatusBadgeColors(Color(0xFFEDEDED), Color(0xFFB0B0B0), Color(0xFF4A4A4A))
    else -> "空闲" to SessionStatusBadgeColors(Color.White, Color(0xFFC8C0B7), Color(0xFF5F564D))
}

@Composable
internal fun HomeScreen(
    uiState: HomeUiState,
    email: String,
    onOpenSession: (ChatSession) -> Unit,
    onNewConversation: () -> Unit,
    onSelectAgent: (AgentSummary) -> Unit,
    onRefreshAgents: () -> Unit,
    onDeleteAgent: (String, (Boolean, String?) -> Unit) -> Unit,
) {
    var tab by rememberSaveable { mutableStateOf(HomeTab.Conversations) }
    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = uiState.statusText,
            modifier = Modifier.fillMaxWidth().background(NorbeBexBrand.primarySoft).padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        Box(modifier = Modifier.weight(1f)) {
            when (tab) {
                HomeTab.Conversations -> ConversationsTab(uiState, onOpenSession, onNewConversation)
                HomeTab.Projects -> ProjectTab(uiState, onOpenSession)
                HomeTab.Me -> MeTab(uiState, email, onSelectAgent, onRefreshAgents, onDeleteAgent)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().background(Color.White)) {
            HomeTab.entries.forEach { item ->
                val selected = item == tab
                Column(
                    modifier = Modifier.weight(1f).clickable { tab = item }.padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val color = if (selected) NorbeBexBrand.gradientEnd else Color(0xFF9A948D)
                    val shape = when (BottomTabIcon.entries[item.ordinal]) {
                        BottomTabIcon.Conversations -> RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 8.dp)
                        BottomTabIcon.Projects -> RoundedCornerShape(3.dp)
                        BottomTabIcon.Me -> CircleShape
                    }
                    Box(modifier = Modifier.size(20.dp).background(color, shape))
                    Text(
                        text = when (item) {
                            HomeTab.Conversations -> "会话"
                            HomeTab.Projects -> "项目"
                            HomeTab.Me -> "我的"
                        },
                        color = color,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun ConversationsTab(uiState: HomeUiState, onOpenSession: (ChatSession) -> Unit, onNewConversation: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        NorbeBexGradientButton(
            onClick = onNewConversation,
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            enabled = uiState.selectedAgentId != null,
        ) { Text("新会话") }
        if (uiState.sessions.isEmpty()) {
            EmptyTabState(uiState.statusText, currentComposer, 0)
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(uiState.sessions, key = { it.id }) { session ->
                    SessionRow(session, uiState.sessionMessagePreviews[session.id], session.id == uiState.selectedSessionId) {
                        onOpenSession(session)
                    }
                }
            }
        }
    }
}

@Composable
private fun SessionRow(session: ChatSession, preview: SessionMessagePreview?, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) NorbeBexBrand.primarySoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(session.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            val (label, colors) = sessionStatusBadge(session.status)
            Text(
                text = label,
                modifier = Modifier
                    .background(colors.background, RoundedCornerShape(10.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = colors.foreground,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        val question = preview?.latestQuestion
        val answer = preview?.latestAnswer
        if (question == null && answer == null) {
            Text(session.text, maxLines = 2, color = Color(0xFF6B655E), style = MaterialTheme.typography.bodySmall)
        }
        question?.let { Text("问：$it", maxLines = 1, color = Color(0xFF6B655E), style = MaterialTheme.typography.bodySmall) }
        answer?.let { Text("答：$it", maxLines = 2, color = Color(0xFF6B655E), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ProjectTab(uiState: HomeUiState, onOpenSession: (ChatSession) -> Unit) {
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val expandedAgentIds = remember { mutableStateOf(setOf<String>()) }
    val expandedProjectIds = remember { mutableStateOf(setOf<String>()) }
    val groups = groupProjects(uiState, searchQuery)
    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            label = { Text("搜索项目或会话") },
            singleLine = true,
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            if (groups.isEmpty()) {
                val content = ProjectTabEmptyContent(searchQuery, uiState)
                item { content(this, currentComposer, 0) }
            } else {
                val content = ProjectTabItemsContent(groups, uiState, expandedAgentIds, expandedProjectIds, onOpenSession)
                val keys = ProjectTabKeyLookup({ it.agent.agentGroupKey() }, groups)
                items(groups.size, keys, ProjectTabContentTypeLookup(ProjectTabDefaultContentType, groups)) { index ->
                    content(this, index, currentComposer, 0)
                }
            }
        }
    }
}

fun AgentProjectSection(
    group: AgentProjectGroup,
    expanded: Boolean,
    expandedProjectIds: Set<String>,
    selectedSessionId: String?,
    sessionMessagePreviews: Map<String, SessionMessagePreview>,
    onToggleAgent: () -> Unit,
    onToggleProject: (String) -> Unit,
    onSelectSession: (ChatSession) -> Unit,
    composer: Composer,
    changed: Int,
) = runComposable(composer, changed) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleAgent).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (expanded) "▾" else "▸", modifier = Modifier.padding(end = 8.dp))
            Text(group.agent?.name ?: group.agent?.id ?: "未知电脑", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(group.agent?.status.orEmpty(), color = Color(0xFF6B655E), style = MaterialTheme.typography.bodySmall)
        }
        if (expanded) {
            group.projects.forEach { projectGroup ->
                val projectKey = projectGroup.project.id
                val projectExpanded = projectKey in expandedProjectIds
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onToggleProject(projectKey) }.padding(start = 32.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (projectExpanded) "▾" else "▸", modifier = Modifier.padding(end = 8.dp))
                    Text(projectGroup.project.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("${projectGroup.sessions.size} 个会话", color = Color(0xFF6B655E), style = MaterialTheme.typography.bodySmall)
                }
                if (projectExpanded) {
                    projectGroup.sessions.forEach { session ->
                        Box(modifier = Modifier.padding(start = 32.dp)) {
                            SessionRow(session, sessionMessagePreviews[session.id], session.id == selectedSessionId) {
                                onSelectSession(session)
                            }
                        }
                    }
                }
            }
        }
    }
}

fun EmptyTabState(text: String, composer: Composer, changed: Int) = runComposable(composer, changed) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        color = Color(0xFF6B655E),
    )
}

@Composable
private fun MeTab(
    uiState: HomeUiState,
    email: String,
    onSelectAgent: (AgentSummary) -> Unit,
    onRefreshAgents: () -> Unit,
    onDeleteAgent: (String, (Boolean, String?) -> Unit) -> Unit,
) {
    val selectedAgentAction = remember { mutableStateOf<AgentSummary?>(null) }
    val pendingActionMessage = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { onRefreshAgents() }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(email, fontWeight = FontWeight.Bold)
        Text(uiState.relayHttpUrl, color = Color(0xFF6B655E), style = MaterialTheme.typography.bodySmall)
        pendingActionMessage.value?.let { message ->
            Row(
                modifier = Modifier.fillMaxWidth().background(NorbeBexBrand.primarySoft, RoundedCornerShape(12.dp)).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(message, modifier = Modifier.weight(1f))
                TextButton(onClick = { pendingActionMessage.value = null }) { Text("知道了") }
            }
        }
        Text("电脑", fontWeight = FontWeight.SemiBold)
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(uiState.agents, key = { it.id }) { agent ->
                AgentRow(agent, agent.id == uiState.selectedAgentId, { onSelectAgent(agent) }, { selectedAgentAction.value = agent })
            }
        }
        selectedAgentAction.value?.let { agent ->
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, NorbeBexBrand.PrimaryBorder)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(agent.name ?: agent.id, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { selectedAgentAction.value = null }) { Text("取消") }
                    }
                    AccountScreenColumnContent(selectedAgentAction, pendingActionMessage, onDeleteAgent, agent)
                }
            }
        }
    }
}

@Composable
private fun AgentRow(agent: AgentSummary, selected: Boolean, onSelect: () -> Unit, onActions: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) NorbeBexBrand.primarySoft else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val online = agent.status.equals("online", ignoreCase = true)
        Box(modifier = Modifier.size(10.dp).background(if (online) Color(0xFF2BB673) else Color(0xFFB0B0B0), CircleShape))
        Spacer(modifier = Modifier.size(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(if (selected) "${agent.name ?: agent.id}（当前）" else agent.name ?: agent.id, fontWeight = FontWeight.SemiBold)
            Text(
                text = listOfNotNull(agent.status, agent.role, agent.ownerEmail).joinToString(" · "),
                color = Color(0xFF6B655E),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(onClick = onActions) { Text("操作") }
    }
}
