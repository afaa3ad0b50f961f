/*
 * Runs the app's single activity, which shows a login screen, a home list of agents, projects and
 * sessions, or an open chat, all from Compose state held in the activity. Sign-in runs on a
 * background thread, then on the UI thread it stores the token, email and relay URL in
 * SharedPreferences and opens a RelayMobileClient, whose listener callbacks here rebuild the
 * immutable HomeUiState. onCreate first restores the last overview snapshot, so home has content
 * before the relay answers. Each later overview is written back to that cache. Chat events update
 * session status for every thread, but they add messages only for the thread open in the chat
 * screen.
 */
package com.norbebex.shell

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import java.io.IOException
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val NORBEBEX_RELAY_HOST = "relay.example"

/**
 * Every relay client built here uses this resolver, which passes each lookup unchanged to
 * Dns.SYSTEM.
 */
private val NORBEBEX_DEBUG_DNS = object : Dns {
  override fun lookup(hostname: String): List<InetAddress> {
    return Dns.SYSTEM.lookup(hostname)
  }
}

const val NORBEBEX_PROTOCOL_VERSION = "1"

/**
 * Content type for the JSON body of the auth POST.
 */
val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
const val DEFAULT_RELAY_HTTP_URL = "https://relay.example"
private val LEGACY_LOCAL_RELAY_URLS = setOf(
  "http://10.0.2.2:8788",
  "http://127.0.0.1:8788",
  "http://localhost:8788"
)

/**
 * Each call builds a new client: connect time is fixed at 5 seconds, and callTimeout caps the
 * whole call, including read and write. requestAuth passes 20, 20 and 25.
 */
fun buildRelayOkHttpClient(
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
  // Only one trailing slash is removed.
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
 * Writes the keys that decodeOverviewCache and the to*List parsers read, so a renamed key must
 * change on both sides. org.json drops a key whose value is null, and on reading, a missing string
 * key becomes blank and then null again. Messages and previews are not stored.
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
 * Any malformed JSON yields null, and onCreate then starts from an empty OverviewCache.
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
 * A null array gives an empty list, and entries that are not objects are skipped. A missing id
 * becomes an empty string rather than being dropped. This parser reads camelCase ownerEmail, while
 * the others use snake_case keys.
 */
fun JSONArray?.toAgentList(): List<AgentSummary> {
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
 * A blank name takes the fixed placeholder, and a missing count or time reads as 0.
 */
fun JSONArray?.toProjectList(): List<SessionProject> {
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
 * Text falls back to last_summary when text is blank, so both relay data and the cache, which
 * writes text, decode the same way.
 */
fun JSONArray?.toSessionList(): List<ChatSession> {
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
 * Entries with blank text are dropped. Any role other than "user" counts as Assistant. The
 * fallback id uses the raw array index, so skipped entries leave gaps in those ids. A missing or
 * non-positive sequence becomes null.
 */
fun JSONArray?.toChatMessageList(): List<ChatMessage> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val item = optJSONObject(index) ?: continue
      val text = item.optString("text")
      if (text.isBlank()) continue
      val role = if (item.optString("role") == "user") MessageRole.User else MessageRole.Assistant
      add(
        ChatMessage(
          id = item.optString("id").ifBlank { "history-$index" },
          role = role,
          text = text,
          createdAt = item.optLong("created_at", 0L),
          eventType = item.optString("event_type").takeIf { it.isNotBlank() },
          eventId = item.optString("event_id").takeIf { it.isNotBlank() },
          sequence = item.optLong("sequence", -1L).takeIf { it > 0L },
          messageId = item.optString("message_id").takeIf { it.isNotBlank() },
          mode = item.optString("mode").takeIf { it.isNotBlank() },
          approvalId = item.optString("approval_id").takeIf { it.isNotBlank() }
        )
      )
    }
  }
}

/**
 * Output of parseMarkdownBlocks: one value per block, in message order.
 */
sealed interface MarkdownBlock {
  data class Paragraph(val text: String) : MarkdownBlock
  data class CodeFence(val language: String, val code: String) : MarkdownBlock
  data class BulletList(val items: List<String>) : MarkdownBlock
  data class NumberedList(val items: List<String>) : MarkdownBlock
  data class Quote(val lines: List<String>) : MarkdownBlock
  data class Table(val headers: List<String>, val rows: List<List<String>>) : MarkdownBlock
}

private const val PREFS_NAME = "norbebex_shell"
private const val KEY_TOKEN = "auth_token"
private const val KEY_EMAIL = "account_email"
private const val KEY_RELAY = "relay_http_url"
private const val KEY_OVERVIEW = "overview_cache"

/**
 * Signs in or registers on the relay. A failure throws with the relay's error text.
 */
private fun requestAuth(relayHttpUrl: String, email: String, password: String, mode: AuthMode): AuthResult {
  // Credentials go in the JSON body, and the path ends in register or login by mode.
  val body = JSONObject().put("email", email).put("password", password).toString()
  val request = Request.Builder()
    .url("$relayHttpUrl/auth/" + if (mode == AuthMode.Register) "register" else "login")
    .header("X-NorbeBex-Protocol", NORBEBEX_PROTOCOL_VERSION)
    .post(body.toRequestBody(JSON_MEDIA_TYPE))
    .build()
  // use closes the response. A body that is not JSON becomes an empty object, so the error falls
  // back to the status-code text. A success without a token makes getString throw, which
  // submitAuth's runCatching reports as a failure. The email falls back to the one typed in.
  buildRelayOkHttpClient(20L, 20L, 25L).newCall(request).execute().use { response ->
    val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
    if (!response.isSuccessful) throw IOException(json.optString("error").ifBlank { "请求失败 (${response.code})" })
    return AuthResult(json.getString("token"), json.optString("email").ifBlank { email })
  }
}

/**
 * The status a session takes after one of its run's events.
 */
private fun sessionStatusAfter(type: String, status: String): String = when (type) {
  "run_completed" -> "completed"
  "run_failed" -> "failed"
  "run_cancelled" -> "cancelled"
  "needs_approval" -> "waiting_approval"
  "run_status" -> status
  else -> "running"
}

class NorbeBexShellActivity : ComponentActivity(), RelayMobileClient.Listener {
  /**
   * path holds the content URI string from the picker. size is 0 when the provider gives none.
   */
  data class SelectedFileRef(val name: String, val path: String, val size: Long, val mimeType: String?)

  private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
  private val notifier by lazy { NorbeBexNotifier(this) }
  /**
   * Every change replaces the whole HomeUiState through copy, which is what triggers
   * recomposition.
   */
  private var uiState by mutableStateOf(HomeUiState())
  private var authToken by mutableStateOf<String?>(null)
  private var accountEmail by mutableStateOf("")
  private var chatOpen by mutableStateOf(false)
  private var selectedFiles by mutableStateOf(listOf<SelectedFileRef>())
  private var filesBusy by mutableStateOf(false)
  /**
   * At most one client is live: connectRelay closes the old one before making another.
   */
  private var relayClient: RelayMobileClient? = null
  // The thread of a conversation started from home, until an overview names its session.
  private var pendingThreadId: String? = null
  /**
   * The picker calls readSelectedFiles with the chosen URIs, and with an empty list when
   * cancelled.
   */
  private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), ::readSelectedFiles)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Channels are created before anything can post a notification.
    notifier.ensureChannels()
    // The notification permission is requested at runtime only on API 33 and above.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
    // Restored before connecting, so home shows the last projects and sessions at once.
    val cache = prefs.getString(KEY_OVERVIEW, null)?.let(::decodeOverviewCache) ?: OverviewCache()
    uiState = uiState.copy(
      relayHttpUrl = prefs.getString(KEY_RELAY, null) ?: DEFAULT_RELAY_HTTP_URL,
      selectedAgentId = cache.selectedAgentId,
      selectedAgentName = cache.selectedAgentName,
      selectedSessionId = cache.selectedSessionId,
      projects = cache.projects,
      sessions = cache.sessions
    )
    accountEmail = prefs.getString(KEY_EMAIL, null).orEmpty()
    authToken = prefs.getString(KEY_TOKEN, null)
    // Returns without connecting when no token is stored, so the client is first built after
    // login.
    connectRelay()
    setContent {
      NorbeBexAppTheme {
        // While chat is open, Back returns to home instead of finishing the activity.
        BackHandler(enabled = chatOpen) { chatOpen = false }
        when {
          // With no token, the login route replaces everything else.
          authToken == null -> LoginRoute(accountEmail, uiState.relayHttpUrl, true, ::submitAuth)
          chatOpen -> ChatScreen(uiState, selectedSession(), { chatOpen = false }, ::stopRun) { ComposerArea() }
          else -> HomeScreen(
            uiState = uiState,
            email = accountEmail,
            onOpenSession = ::openSession,
            onNewConversation = { openSession(null) },
            onSelectAgent = ::selectAgent,
            onRefreshAgents = { relayClient?.requestAgents() },
            onDeleteAgent = { agentId, onResult -> relayClient?.deleteAgent(agentId, onResult) ?: onResult(false, null) }
          )
        }
      }
    }
  }

  override fun onDestroy() {
    relayClient?.close()
    super.onDestroy()
  }

  @Composable
  private fun ComposerArea() {
    // Input lives only while ComposerArea stays composed, so closing the chat discards an unsent
    // draft.
    var input by remember { mutableStateOf(TextFieldValue("")) }
    ComposerBar(
      inputValue = input,
      onInputValueChange = { input = it },
      selectedFiles = selectedFiles,
      filesBusy = filesBusy,
      running = selectedSession()?.status == "running",
      selectedDraft = null,
      canSendMessage = input.text.isNotBlank() && !filesBusy,
      onPickFiles = { pickFiles.launch(arrayOf("*/*")) },
      onRemoveFile = { file -> selectedFiles = selectedFiles - file },
      onSend = {
        // The input and the files clear only when the send started.
        if (sendUserInput(input.text.trim(), selectedFiles)) {
          input = TextFieldValue("")
          selectedFiles = emptyList()
        }
      }
    )
  }

  /**
   * Reports Loading synchronously, runs the network call on its own thread, then delivers Success
   * or Error back on the UI thread.
   */
  private fun submitAuth(
    email: String,
    password: String,
    relayHttpUrl: String,
    mode: AuthMode,
    onResult: (LoginResult) -> Unit
  ) {
    onResult(LoginResult.Loading(mode))
    // Normalized once, so the request, the stored preference and the UI all use the same URL.
    val relay = normalizeRelayHttpUrl(relayHttpUrl)
    thread(name = "relay-auth") {
      val result = runCatching { requestAuth(relay, email, password, mode) }
      runOnUiThread {
        result.onSuccess { auth ->
          prefs.edit().putString(KEY_TOKEN, auth.token).putString(KEY_EMAIL, auth.email).putString(KEY_RELAY, relay).apply()
          onResult(LoginResult.Success(if (mode == AuthMode.Login) "登录成功" else "注册成功"))
          accountEmail = auth.email
          uiState = uiState.copy(relayHttpUrl = relay)
          authToken = auth.token
          connectRelay()
        }.onFailure { onResult(LoginResult.Error(it.message ?: "登录失败")) }
      }
    }
  }

  /**
   * The agent-id lambda reads uiState on each call, so the client always sees the current
   * selection rather than the one at connect time.
   */
  private fun connectRelay() {
    val token = authToken ?: return
    relayClient?.close()
    relayClient = RelayMobileClient(uiState.relayHttpUrl, token, { uiState.selectedAgentId }, this).also { it.connect() }
  }

  /**
   * Null when nothing is selected or when the selected id is missing from the latest session list.
   */
  private fun selectedSession(): ChatSession? = uiState.sessions.firstOrNull { it.id == uiState.selectedSessionId }

  /**
   * Null while chat is closed, so history and events are not applied to the message list from
   * home. A new conversation with no session yet uses pendingThreadId.
   */
  private fun openThreadId(): String? = if (chatOpen) selectedSession()?.threadId ?: pendingThreadId else null

  /**
   * Builds a new map: a session without a preview starts from a default one, then the update is
   * applied and updatedAt is stamped with the current time.
   */
  private fun previewsWith(sessionId: String, update: SessionMessagePreview.() -> SessionMessagePreview) =
    uiState.sessionMessagePreviews +
      (sessionId to (uiState.sessionMessagePreviews[sessionId] ?: SessionMessagePreview()).update().copy(updatedAt = System.currentTimeMillis()))

  /**
   * A null session means a new conversation, with no selection and no history to load. Old
   * messages are cleared at once, so a previous thread never shows under the new one.
   */
  private fun openSession(session: ChatSession?) {
    chatOpen = true
    pendingThreadId = null
    val threadId = session?.threadId
    uiState = uiState.copy(selectedSessionId = session?.id, messages = emptyList(), loadingMessagesThreadId = threadId)
    // When there is no client or the request is not sent, the loading flag is cleared so the chat
    // does not wait forever.
    if (threadId != null && relayClient?.requestThreadMessages(threadId, session.agentId) != true) {
      uiState = uiState.copy(loadingMessagesThreadId = null)
    }
  }

  /**
   * Sessions belong to the previous agent, so the selection is cleared, and the overview reply
   * replaces projects and sessions.
   */
  private fun selectAgent(agent: AgentSummary) {
    uiState = uiState.copy(selectedAgentId = agent.id, selectedAgentName = agent.name, selectedSessionId = null)
    relayClient?.requestOverview(agent.id)
  }

  private fun stopRun() {
    // With no selected session, the agent id is null.
    relayClient?.sendControl("cancel", selectedSession()?.agentId)
  }

  /**
   * Returns whether the client accepted the send. The local echo and the preview change happen
   * only in that case, so ComposerArea keeps the draft otherwise.
   */
  private fun sendUserInput(text: String, files: List<SelectedFileRef>): Boolean {
    // The protocol carries text alone, so each attached file is named in it.
    val fullText = if (files.isEmpty()) text else files.joinToString("\n", "$text\n\n附件：\n") { "- ${it.name}: ${it.path}" }
    val session = selectedSession()
    // With no session, run, thread and agent ids are all null, which starts a new conversation.
    val started = relayClient?.sendUserInput(fullText, session?.runId, session?.threadId, session?.agentId) ?: false
    if (started) {
      uiState = uiState.copy(
        messages = uiState.messages + ChatMessage(id = "local-${UUID.randomUUID()}", role = MessageRole.User, text = fullText),
        sessionMessagePreviews = session?.let { previewsWith(it.id) { copy(latestQuestion = fullText) } } ?: uiState.sessionMessagePreviews
      )
    }
    return started
  }

  /**
   * Provider queries run off the UI thread. filesBusy blocks sending until the results are
   * appended.
   */
  private fun readSelectedFiles(uris: List<Uri>) {
    if (uris.isEmpty()) return
    filesBusy = true
    thread(name = "selected-files") {
      val files = uris.map { uri ->
        var name = uri.lastPathSegment ?: uri.toString()
        var size = 0L
        // Query failures are swallowed and the fallbacks are kept.
        runCatching {
          contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
              cursor.getString(0)?.let { name = it }
              // The size column may be null, and size then stays 0.
              if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
          }
        }
        SelectedFileRef(name, uri.toString(), size, runCatching { contentResolver.getType(uri) }.getOrNull())
      }
      runOnUiThread {
        // Appended, not deduplicated, so picking the same file twice lists it twice.
        selectedFiles = selectedFiles + files
        filesBusy = false
      }
    }
  }

  override fun onConnecting() {
    uiState = uiState.copy(statusText = "正在连接…")
  }

  override fun onConnected() {
    // Called for the stream's response and again for its connected event.
    if (uiState.relayConnected) return
    uiState = uiState.copy(isConnected = true, relayConnected = true, statusText = "Relay 已连接")
    uiState.selectedAgentId?.let { relayClient?.requestOverview(it) }
  }

  override fun onDisconnected() {
    // Resetting relayConnected lets the next onConnected pass its guard and refresh again.
    uiState = uiState.copy(isConnected = false, relayConnected = false, statusText = "连接已断开，正在重连…")
  }

  override fun onError(message: String) {
    // Also clears the loading flag, so a failed history request stops the chat's loading state.
    uiState = uiState.copy(statusText = message, loadingMessagesThreadId = null)
  }

  override fun onAgentStatus(statusText: String) {
    uiState = uiState.copy(statusText = statusText)
  }

  /**
   * Example: with "b" selected and agents [a, c], a becomes selected, lists are cleared and a's
   * overview is requested. An empty list leaves nothing selected and requests nothing.
   */
  override fun onAgents(agents: List<AgentSummary>) {
    val kept = agents.firstOrNull { it.id == uiState.selectedAgentId }
    if (kept != null) {
      uiState = uiState.copy(agents = agents)
      return
    }
    // No computer chosen yet, or the chosen one is gone: the first one becomes selected.
    val first = agents.firstOrNull()
    uiState = uiState.copy(
      agents = agents,
      selectedAgentId = first?.id,
      selectedAgentName = first?.name,
      selectedSessionId = null,
      projects = emptyList(),
      sessions = emptyList()
    )
    first?.let { relayClient?.requestOverview(it.id) }
  }

  override fun onOverview(
    projects: List<SessionProject>,
    sessions: List<ChatSession>,
    selectedAgentId: String?,
    selectedAgentName: String?
  ) {
    // If the new conversation from home now appears, it becomes the selected session. openThreadId
    // then reads its threadId, which is the same thread.
    val started = pendingThreadId?.let { threadId -> sessions.firstOrNull { it.threadId == threadId } }
    if (started != null) pendingThreadId = null
    uiState = uiState.copy(
      projects = projects,
      sessions = sessions,
      selectedAgentId = selectedAgentId ?: uiState.selectedAgentId,
      selectedAgentName = selectedAgentName ?: uiState.selectedAgentName,
      selectedSessionId = started?.id ?: uiState.selectedSessionId
    )
    // Built after the copy, so the cache stores the selection this reply just set.
    val snapshot = OverviewCache(uiState.selectedAgentId, uiState.selectedAgentName, uiState.selectedSessionId, projects, sessions)
    prefs.edit().putString(KEY_OVERVIEW, encodeOverviewCache(snapshot)).apply()
  }

  override fun onThreadMessages(threadId: String, messages: List<ChatMessage>) {
    // Drops replies for a thread that is no longer open, such as after the user closed or switched
    // chats.
    if (threadId != openThreadId()) return
    val session = selectedSession()
    uiState = uiState.copy(
      messages = messages,
      loadingMessagesThreadId = null,
      sessionMessagePreviews = session?.let {
        // Previews take the last user and assistant texts, keeping the old values when the history
        // has none of a role.
        previewsWith(it.id) {
          copy(
            latestQuestion = messages.lastOrNull { message -> message.role == MessageRole.User }?.text ?: latestQuestion,
            latestAnswer = messages.lastOrNull { message -> message.role == MessageRole.Assistant }?.text ?: latestAnswer
          )
        }
      } ?: uiState.sessionMessagePreviews
    )
  }

  override fun onChatEvent(
    type: String,
    text: String,
    runId: String?,
    threadId: String?,
    agentId: String?,
    agentName: String?,
    eventId: String?,
    sequence: Long?,
    messageId: String?,
    mode: String?,
    approvalId: String?
  ) {
    // Every event goes to the notifier, whether or not its chat is open.
    notifier.notifyImportantEvent(type, text, runId)
    // A null threadId never matches any session.
    val session = uiState.sessions.firstOrNull { threadId != null && it.threadId == threadId }
    // An unknown thread asks for a fresh overview. Only a chat opened as a new conversation
    // records the thread, so onOverview can select it.
    if (session == null && threadId != null) {
      // A conversation the overview does not hold yet, such as one just started from home.
      if (chatOpen && uiState.selectedSessionId == null) pendingThreadId = threadId
      relayClient?.requestOverview()
    }
    // The id comes from eventId, then messageId, then a random value.
    val message = ChatMessage(
      id = eventId ?: messageId ?: "event-${UUID.randomUUID()}",
      role = MessageRole.Assistant,
      text = text,
      eventType = type,
      eventId = eventId,
      sequence = sequence,
      messageId = messageId,
      mode = mode,
      approvalId = approvalId
    )
    // Messages are appended only for the open thread and for non-blank text. Session status, run
    // id and summary update even while chat is closed.
    val inOpenThread = threadId != null && threadId == openThreadId()
    uiState = uiState.copy(
      messages = if (inOpenThread && text.isNotBlank()) uiState.messages + message else uiState.messages,
      sessions = uiState.sessions.map {
        // Example: "run_failed" sets "failed", a null runId keeps the old one and blank text keeps
        // the old summary. When no session matched, nothing in the list changes.
        if (it.id == session?.id) it.copy(status = sessionStatusAfter(type, it.status), runId = runId ?: it.runId, text = text.ifBlank { it.text }) else it
      },
      sessionMessagePreviews = if (session != null && text.isNotBlank()) previewsWith(session.id) { copy(latestAnswer = text) } else uiState.sessionMessagePreviews
    )
  }
}
