package com.norbebex.shell

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

private const val NORBEBEX_RELAY_HOST = "relay.example"

/**
 * Delegates every lookup to the system resolver unchanged.
 */
private val NORBEBEX_DEBUG_DNS = object : Dns {
  override fun lookup(hostname: String): List<InetAddress> {
    return Dns.SYSTEM.lookup(hostname)
  }
}

private const val NORBEBEX_PROTOCOL_VERSION = "1"

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
const val DEFAULT_RELAY_HTTP_URL = "https://relay.example"
private val LEGACY_LOCAL_RELAY_URLS = setOf(
  "http://10.0.2.2:8788",
  "http://127.0.0.1:8788",
  "http://localhost:8788"
)

/**
 * The connect timeout is fixed at 5 seconds. The call timeout bounds the whole call, so it should
 * be at least as long as the read and write timeouts it covers.
 */
private fun buildRelayOkHttpClient(
  readTimeoutSeconds: Long,
  writeTimeoutSeconds: Long,
  callTimeoutSeconds: Long
): OkHttpClient = OkHttpClient.Builder()
  .dns(NORBEBEX_DEBUG_DNS)
  .connectTimeout(5, TimeUnit.SECONDS)
  .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
  .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
  .callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
  .build()

private fun normalizeRelayHttpUrl(value: String): String {
  val trimmed = value.trim().removeSuffix("/")
  if (trimmed.isBlank()) return DEFAULT_RELAY_HTTP_URL

  val normalized = when {
    trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
    trimmed.startsWith("ws://") -> "http://" + trimmed.removePrefix("ws://")
    trimmed.startsWith("wss://") -> "https://" + trimmed.removePrefix("wss://")
    else -> "http://$trimmed"
  }

  // Old local relay addresses fall back to the default relay.
  return if (normalized in LEGACY_LOCAL_RELAY_URLS) DEFAULT_RELAY_HTTP_URL else normalized
}


/**
 * The field names here must match the keys read in decodeOverviewCache and in the list parsers
 * below. Renaming one side alone silently drops that field from the cache.
 */
private fun encodeOverviewCache(snapshot: OverviewCache): String = JSONObject()
  .put("selected_agent_id", snapshot.selectedAgentId)
  .put("selected_agent_name", snapshot.selectedAgentName)
  .put("selected_session_id", snapshot.selectedSessionId)
  .put("projects", JSONArray().apply {
    snapshot.projects.forEach { project ->
      put(
        JSONObject()
          .put("id", project.id)
          .put("name", project.name)
          .put("agent_id", project.agentId)
          .put("agent_name", project.agentName)
          .put("repo_path", project.repoPath)
          .put("conversation_count", project.conversationCount)
          .put("updated_at", project.updatedAt)
      )
    }
  })
  .put("sessions", JSONArray().apply {
    snapshot.sessions.forEach { session ->
      put(
        JSONObject()
          .put("id", session.id)
          .put("title", session.title)
          .put("agent_id", session.agentId)
          .put("agent_name", session.agentName)
          .put("project_id", session.projectId)
          .put("project_name", session.projectName)
          .put("status", session.status)
          .put("run_id", session.runId)
          .put("thread_id", session.threadId)
          .put("text", session.text)
          .put("waiting_approval", session.waitingApproval)
          .put("updated_at", session.updatedAt)
      )
    }
  })
  .toString()

/**
 * Any malformed JSON yields null rather than throwing. Blank strings decode to null, so an absent
 * key and an empty value read back the same way.
 */
private fun decodeOverviewCache(raw: String): OverviewCache? = runCatching {
  val root = JSONObject(raw)
  OverviewCache(
    selectedAgentId = root.optString("selected_agent_id").takeIf { it.isNotBlank() },
    selectedAgentName = root.optString("selected_agent_name").takeIf { it.isNotBlank() },
    selectedSessionId = root.optString("selected_session_id").takeIf { it.isNotBlank() },
    projects = root.optJSONArray("projects").toProjectList(),
    sessions = root.optJSONArray("sessions").toSessionList()
  )
}.getOrNull()

/**
 * Unlike name and role, id and status stay as empty strings when missing instead of becoming null.
 */
private fun JSONArray?.toAgentList(): List<AgentSummary> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val item = optJSONObject(index) ?: continue
      add(
        AgentSummary(
          id = item.optString("id"),
          name = item.optString("name").takeIf { it.isNotBlank() },
          status = item.optString("status"),
          role = item.optString("role").takeIf { it.isNotBlank() },
          ownerEmail = item.optString("ownerEmail").takeIf { it.isNotBlank() }
        )
      )
    }
  }
}



/**
 * Non-object entries are skipped and a null array gives an empty list. A blank name gets a fixed
 * placeholder, and missing numbers read as 0.
 */
private fun JSONArray?.toProjectList(): List<SessionProject> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val item = optJSONObject(index) ?: continue
      add(
        SessionProject(
          id = item.optString("id"),
          name = item.optString("name").ifBlank { "当前项目" },
          agentId = item.optString("agent_id").takeIf { it.isNotBlank() },
          agentName = item.optString("agent_name").takeIf { it.isNotBlank() },
          repoPath = item.optString("repo_path").takeIf { it.isNotBlank() },
          conversationCount = item.optInt("conversation_count"),
          updatedAt = item.optLong("updated_at")
        )
      )
    }
  }
}

/**
 * Same skipping rules as the project list. A blank title gets a fixed placeholder, and a missing
 * waiting_approval reads as false.
 */
private fun JSONArray?.toSessionList(): List<ChatSession> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val item = optJSONObject(index) ?: continue
      add(
        ChatSession(
          id = item.optString("id"),
          title = item.optString("title").ifBlank { "新会话" },
          agentId = item.optString("agent_id").takeIf { it.isNotBlank() },
          agentName = item.optString("agent_name").takeIf { it.isNotBlank() },
          projectId = item.optString("project_id").takeIf { it.isNotBlank() },
          projectName = item.optString("project_name").takeIf { it.isNotBlank() },
          status = item.optString("status"),
          runId = item.optString("run_id").takeIf { it.isNotBlank() },
          threadId = item.optString("thread_id").takeIf { it.isNotBlank() },
          text = item.optString("text").ifBlank { item.optString("last_summary") },
          waitingApproval = item.optBoolean("waiting_approval"),
          updatedAt = item.optLong("updated_at")
        )
      )
    }
  }
}

/**
 * Entries with blank text are dropped entirely. The fallback id uses the original array index, so
 * ids stay distinct even when earlier entries were skipped.
 */
private fun JSONArray?.toChatMessageList(): List<ChatMessage> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val item = optJSONObject(index) ?: continue
      val text = item.optString("text")
      if (text.isBlank()) continue
      // Any role other than exactly "user", including a missing one, is treated as Assistant.
      val role = if (item.optString("role") == "user") MessageRole.User else MessageRole.Assistant
      add(
        ChatMessage(
          id = item.optString("id").ifBlank { "history-$index" },
          role = role,
          text = text,
          createdAt = item.optLong("created_at", 0L),
          phase = item.optString("event_type").takeIf { it.isNotBlank() },
          sourceEventId = item.optString("event_id").takeIf { it.isNotBlank() },
          sourceSequence = item.optLong("sequence", -1L).takeIf { it > 0L },
          messageId = item.optString("message_id").takeIf { it.isNotBlank() },
          phaseHint = item.optString("mode").takeIf { it.isNotBlank() },
          approvalId = item.optString("approval_id").takeIf { it.isNotBlank() }
        )
      )
    }
  }
}

/**
 * The block kinds a markdown message is split into. Table rows are lists of cell strings aligned
 * with the headers.
 */
private sealed interface MarkdownBlock {
  data class Paragraph(val text: String) : MarkdownBlock
  data class CodeFence(val language: String, val code: String) : MarkdownBlock
  data class BulletList(val items: List<String>) : MarkdownBlock
  data class NumberedList(val items: List<String>) : MarkdownBlock
  data class Quote(val lines: List<String>) : MarkdownBlock
  data class Table(val headers: List<String>, val rows: List<List<String>>) : MarkdownBlock
}
