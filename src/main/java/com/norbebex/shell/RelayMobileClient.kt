/*
 * Keeps a mobile app linked to a relay server. One background thread holds a long-lived
 * server-sent-events stream, turns its events into listener callbacks, and reconnects after a
 * fixed delay when the stream ends. Commands go out as separate JSON POSTs, and agent listing and
 * deletion use plain REST calls. Until connect() has opened the stream, sendMessage refuses to
 * post. All listener calls are posted to the main looper. Stale or repeated events are filtered by
 * the highest sequence seen and a bounded set of recent event ids, and the last id is replayed on
 * reconnect.
 */
package com.norbebex.shell

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.ArrayDeque
import java.util.HashSet
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * selectedAgentId is a function that is called again on every request, so the agent chosen at that
 * moment is used rather than one captured at construction.
 */
class RelayMobileClient(
    relayHttpUrl: String,
    authToken: String,
    private val selectedAgentId: () -> String?,
    private val listener: Listener
) {
    /**
     * Every method here is invoked through notify, so implementations run on the main thread.
     */
    interface Listener {
        fun onConnecting()
        fun onConnected()
        fun onDisconnected()
        fun onError(message: String)
        fun onAgentStatus(statusText: String)
        fun onAgents(agents: List<AgentSummary>)
        fun onOverview(
            projects: List<SessionProject>,
            sessions: List<ChatSession>,
            selectedAgentId: String?,
            selectedAgentName: String?
        )
        fun onThreadMessages(threadId: String, messages: List<ChatMessage>)
        /**
         * Receives the raw event type and payload fields of chat and run events; every field
         * except text and type is null when blank or absent.
         */
        fun onChatEvent(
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
        )
    }

    companion object {
        /**
         * Delay before a new connect() after the stream drops, or after a send finds the stream
         * down.
         */
        private const val RECONNECT_DELAY_MS = 2_000L
    }

    /**
     * client serves the agent list and delete calls; the stream and the commands each get their
     * own client so that cancelAll on one dispatcher aborts only that kind of call.
     */
    private val client = buildRelayOkHttpClient(20L, 20L, 25L)
    private val streamClient = buildRelayOkHttpClient(0L, 20L, 0L)
    private val commandClient = buildRelayOkHttpClient(20L, 20L, 25L)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Trimming the trailing slash keeps paths such as "/v1/mobile/stream" from producing a double
     * slash.
     */
    private val relayHttpBase = relayHttpUrl.trimEnd('/')
    /**
     * Shared by every request, so each call carries the bearer token and the protocol version.
     */
    private val headers = mapOf(
        "Authorization" to "Bearer $authToken",
        "X-NorbeBex-Protocol" to NORBEBEX_PROTOCOL_VERSION
    ).toHeaders()

    /**
     * Set by close() and cleared by connect(); reader, sender and reconnect code read it from
     * different threads.
     */
    @Volatile private var closedManually = false
    /**
     * Non-null while a delayed reconnect is pending; scheduleReconnect uses it to keep at most one
     * queued.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * True only between a successful stream response and the reader's exit or close(); sendMessage
     * refuses to post while it is false.
     */
    @Volatile private var streamOpen = false
    /**
     * Identifies the current reader, so an older reader can tell that it has been replaced and
     * stay quiet.
     */
    @Volatile private var streamThread: Thread? = null
    /**
     * Sent as Last-Event-ID on the next connect so the server can resume after this event.
     */
    @Volatile private var lastEventId: String? = null
    /**
     * Highest positive sequence accepted so far; it is also sent as after_sequence in thread
     * queries.
     */
    @Volatile private var lastSequence = 0L
    /**
     * FIFO of recent ids, capped at 256 by handleMessage; recentEventIdSet mirrors it for fast
     * duplicate checks.
     */
    private val recentEventIds = ArrayDeque<String>()
    private val recentEventIdSet = HashSet<String>()

    /**
     * Safe to call while a reader is running: the old reader is interrupted and its call
     * cancelled, then a fresh reader starts.
     */
    fun connect() {
        closedManually = false
        // Drops any pending delayed reconnect so it cannot start a second reader after this one.
        cancelReconnect()
        notify { onConnecting() }
        streamThread?.interrupt()
        // Interrupting alone may not end a blocked socket read; cancelling the stream client's
        // calls aborts it.
        streamClient.dispatcher.cancelAll()
        val reader = thread(start = false, name = "relay-mobile-sse") {
            runCatching {
                val request = Request.Builder()
                    .url("$relayHttpBase/v1/mobile/stream")
                    .headers(headers)
                    .header("Accept", "text/event-stream")
                    .apply { lastEventId?.takeIf { it.isNotBlank() }?.let { header("Last-Event-ID", it) } }
                    .build()
                streamClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        // A non-JSON or error-less body falls back to a fixed message; throwing
                        // leads to onError and then the reconnect path.
                        val message = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty().ifBlank { "stream request failed" }
                        throw IOException(message)
                    }
                    streamOpen = true
                    notify { onConnected() }
                    // Both start once the stream is open; requestRunStatus goes through
                    // sendMessage, which now sees streamOpen as true, and returns false with an
                    // error if no agent is selected.
                    requestRunStatus()
                    refreshAgentStatus()

                    val source = response.body?.source() ?: throw IOException("empty stream")
                    // Server-sent events: data lines are collected until a blank line ends the event.
                    val dataLines = mutableListOf<String>()
                    var pendingEventId: String? = null
                    var pendingEventType: String? = null
                    // Exits on close(), on interrupt, or when the server ends the stream and
                    // readUtf8Line returns null.
                    while (!closedManually && !Thread.currentThread().isInterrupted) {
                        val line = source.readUtf8Line() ?: break
                        // An event with no data lines is discarded, but its id and type are still
                        // reset.
                        if (line.isEmpty()) {
                            if (dataLines.isNotEmpty()) {
                                handleMessage(
                                    dataLines.joinToString(separator = "\n"),
                                    eventType = pendingEventType,
                                    sseEventId = pendingEventId
                                )
                            }
                            dataLines.clear()
                            pendingEventId = null
                            pendingEventType = null
                            continue
                        }
                        // Lines starting with a colon are SSE comments and carry nothing.
                        if (line.startsWith(":")) {
                            continue
                        }
                        when {
                            line.startsWith("id:") -> pendingEventId = line.removePrefix("id:").trim()
                            line.startsWith("event:") -> pendingEventType = line.removePrefix("event:").trim()
                            // Only leading whitespace is trimmed, so "data:  x " yields "x ";
                            // lines with other field names are ignored.
                            line.startsWith("data:") -> dataLines += line.removePrefix("data:").trimStart()
                        }
                    }
                    // Delivers a last event that ended without a trailing blank line.
                    if (dataLines.isNotEmpty()) {
                        handleMessage(
                            dataLines.joinToString(separator = "\n"),
                            eventType = pendingEventType,
                            sseEventId = pendingEventId
                        )
                    }
                }
            }.onFailure { throwable ->
                if (!closedManually && streamThread === Thread.currentThread()) {
                    notify { onError(throwable.message ?: "连接失败") }
                }
            }
            // Reached on both failure and normal end; a reader replaced by a newer connect() leaves
            // the state to that one, and a reconnect is scheduled only when close() was not called.
            if (streamThread !== Thread.currentThread()) return@thread
            // close() has already cleared streamThread, so this line and the reconnect below run
            // only for a reader that ended on its own.
            streamOpen = false
            if (!closedManually) {
                notify { onDisconnected() }
                scheduleReconnect()
            }
        }
        // Set before the reader starts, so the reader can tell whether a newer connect() replaced it.
        streamThread = reader
        reader.start()
    }

    /**
     * Like the other request methods, returns false when no agent is resolved or the stream is
     * down; true only means the post was started, and HTTP failures arrive later through onError.
     */
    fun requestOverview(agentIdOverride: String? = null): Boolean {
        val agentId = resolveAgentId(agentIdOverride) ?: return false
        // The same UUID serves as request_id and trace_id.
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("agent_id", agentId)
            .put("request_id", requestId)
            .put("trace_id", requestId)
        return sendMessage("overview_query", payload)
    }

    fun requestThreadMessages(threadId: String, agentIdOverride: String? = null): Boolean {
        val agentId = resolveAgentId(agentIdOverride) ?: return false
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("thread_id", threadId)
            .put("agent_id", agentId)
            .put("after_sequence", lastSequence)
            .put("request_id", requestId)
            .put("trace_id", requestId)
        return sendMessage("thread_query", payload)
    }

    /**
     * Unlike the message-based requests, this needs no open stream and no selected agent.
     */
    fun requestAgents() {
        thread(name = "relay-agent-list") {
            runCatching { loadAgents() }
                .onSuccess { agents ->
                    notify { onAgents(agents) }
                }
                .onFailure { throwable ->
                    notify { onError(throwable.message ?: "连接失败") }
                }
        }
    }

    fun deleteAgent(agentId: String, onResult: (Boolean, String?) -> Unit) {
        thread(name = "relay-agent-delete") {
            runCatching {
                // The list is reloaded after deleting, so a failed reload reports false even
                // though the delete itself went through.
                deleteAgentRequest(agentId)
                loadAgents()
            }.onSuccess { agents ->
                notify {
                    onAgents(agents)
                    // onResult runs on the main thread, after the refreshed list has been
                    // delivered.
                    onResult(true, null)
                }
            }.onFailure { throwable ->
                notify { onResult(false, throwable.message ?: "删除失败") }
            }
        }
    }

    fun requestRunStatus(agentIdOverride: String? = null): Boolean {
        val agentId = resolveAgentId(agentIdOverride) ?: return false
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("agent_id", agentId)
            .put("request_id", requestId)
            .put("trace_id", requestId)
        return sendMessage("run_query", payload)
    }

    fun sendControl(action: String, agentIdOverride: String? = null): Boolean {
        val agentId = resolveAgentId(agentIdOverride) ?: return false
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("action", action)
            .put("agent_id", agentId)
            .put("request_id", requestId)
            .put("trace_id", requestId)
        return sendMessage("control", payload)
    }

    private fun refreshAgentStatus() {
        thread(name = "relay-agent-status") {
            runCatching {
                val agents = loadAgents()
                val selectedAgentId = selectedAgentId()
                // Falls back to the first agent when the selected id is absent or not in the list;
                // an empty list gives the "not bound" text.
                val selectedAgent = agents.firstOrNull { it.id == selectedAgentId } ?: agents.firstOrNull()
                val statusText = when {
                    selectedAgent == null -> "未绑定电脑"
                    selectedAgent.status.equals("online", ignoreCase = true) -> "当前电脑已在线"
                    else -> "Relay 已连接，当前电脑离线"
                }
                agents to statusText
            }.onSuccess { (agents, statusText) ->
                notify {
                    onAgents(agents)
                    onAgentStatus(statusText)
                }
            }.onFailure { throwable ->
                notify { onAgentStatus(throwable.message ?: "连接失败") }
            }
        }
    }

    fun sendUserInput(text: String, runId: String?, threadId: String?, agentIdOverride: String? = null): Boolean {
        val agentId = resolveAgentId(agentIdOverride) ?: return false
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("text", text)
            .put("agent_id", agentId)
            .put("request_id", requestId)
            .put("trace_id", requestId)
        // run_id and thread_id are left out of the payload when blank, not sent as empty strings.
        if (!runId.isNullOrBlank()) {
            payload.put("run_id", runId)
        }
        if (!threadId.isNullOrBlank()) {
            payload.put("thread_id", threadId)
        }
        return sendMessage("user_input", payload)
    }

    fun close() {
        closedManually = true
        cancelReconnect()
        streamOpen = false
        // Clearing streamThread makes the exiting reader skip onDisconnected and the reconnect.
        streamThread?.interrupt()
        streamThread = null
        streamClient.dispatcher.cancelAll()
        // Agent list and delete calls on client are not cancelled here.
        commandClient.dispatcher.cancelAll()
    }

    private fun sendMessage(type: String, payload: JSONObject): Boolean {
        // When disconnected, the message is dropped rather than queued; the caller gets false and
        // a reconnect is triggered unless a connection attempt is still under way. After close(),
        // sending still proceeds to the HTTP call.
        if (!streamOpen && !closedManually) {
            notify { onError("连接已断开，正在重连…") }
            // A live reader means a connection attempt is still running, so no extra reconnect is
            // queued.
            if (streamThread?.isAlive != true) scheduleReconnect()
            return false
        }
        // Each send gets its own thread, so two quick sends may reach the server in either order.
        thread(name = "relay-mobile-send") {
            runCatching {
                val body = JSONObject()
                    .put("protocol_version", NORBEBEX_PROTOCOL_VERSION.toInt())
                    .put("type", type)
                    .put("payload", payload)
                val request = Request.Builder()
                    .url("$relayHttpBase/v1/mobile/messages")
                    .headers(headers)
                    .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                commandClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty().ifBlank { "send failed" }
                        throw IOException(message)
                    }
                }
            }.onFailure { throwable ->
                notify { onError(throwable.message ?: "发送失败") }
            }
        }
        // Returned before the HTTP call finishes.
        return true
    }

    private fun resolveAgentId(agentIdOverride: String?): String? {
        // A non-blank override wins; a blank override or selection counts as absent.
        if (!agentIdOverride.isNullOrBlank()) {
            return agentIdOverride
        }
        val selected = selectedAgentId()
        return when {
            !selected.isNullOrBlank() -> selected
            else -> {
                // A missing agent is reported to the listener as well as signalled by the null
                // return.
                notify { onError("请先选择一台电脑") }
                null
            }
        }
    }

    /**
     * Runs on the reader thread; text that is not a JSON object is dropped without notice.
     */
    private fun handleMessage(raw: String, eventType: String? = null, sseEventId: String? = null) {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // An event_id inside the JSON takes priority over the SSE id line.
        val eventId = json.optString("event_id").ifBlank { sseEventId.orEmpty() }.takeIf { it.isNotBlank() }
        // A missing, zero or negative sequence becomes null and skips the ordering check.
        val sequence = json.optLong("sequence", -1L).takeIf { it > 0L }
        if (eventId != null && recentEventIdSet.contains(eventId)) {
            return
        }
        val type = json.optString("type").ifBlank { eventType.orEmpty() }
        // Snapshots are applied even when their sequence is not newer than the last one seen.
        val isSnapshot = type == "overview" || type == "thread_messages"
        if (sequence != null) {
            // With lastSequence 10, a "speak" at 9 is dropped, while an "overview" at 9 is applied
            // and lastSequence stays 10 through maxOf.
            if (sequence <= lastSequence && !isSnapshot) {
                return
            }
            lastSequence = maxOf(lastSequence, sequence)
        }
        if (eventId != null) {
            // Ids are recorded only for events that passed both checks, including types the when
            // below ignores.
            lastEventId = eventId
            recentEventIdSet += eventId
            recentEventIds.addLast(eventId)
            // Adding the 257th id evicts the oldest from both the queue and the set.
            while (recentEventIds.size > 256) {
                recentEventIdSet.remove(recentEventIds.removeFirst())
            }
        }
        // Types not listed here are ignored after their id and sequence have been recorded.
        when (type) {
            "connected" -> notify { onConnected() }
            "overview" -> {
                val payload = json.optJSONObject("payload") ?: return
                val projects = payload.optJSONArray("projects").toProjectList()
                val sessions = payload.optJSONArray("sessions").toSessionList()
                val selectedAgentId = payload.optString("selected_agent_id").ifBlank { null }
                val selectedAgentName = payload.optString("selected_agent_name").ifBlank { null }
                notify {
                    onOverview(projects, sessions, selectedAgentId, selectedAgentName)
                }
            }
            "thread_messages" -> {
                val payload = json.optJSONObject("payload") ?: return
                // thread_id is passed as an empty string when the payload lacks it.
                val threadId = payload.optString("thread_id")
                val messages = payload.optJSONArray("messages").toChatMessageList()
                notify { onThreadMessages(threadId, messages) }
            }
            "agents" -> {
                val payload = json.optJSONObject("payload") ?: return
                val agents = payload.optJSONArray("agents").toAgentList()
                notify { onAgents(agents) }
            }
            "error" -> {
                val payload = json.optJSONObject("payload")
                val text = payload?.optString("text").orEmpty()
                val errorText = text.ifBlank { "请求失败" }
                notify { onError(errorText) }
            }
            "speak", "run_started", "run_status", "progress", "run_completed", "needs_approval", "run_failed", "run_cancelled" -> {
                val payload = json.optJSONObject("payload") ?: return
                val text = payload.optString("text")
                val runId = payload.optString("run_id").ifBlank { null }
                val threadId = payload.optString("thread_id").ifBlank { null }
                // agent_id and agent_name fall back to the selected_agent_ fields before becoming
                // null.
                val agentId = payload.optString("agent_id").ifBlank { payload.optString("selected_agent_id").ifBlank { null } }
                val agentName = payload.optString("agent_name").ifBlank { payload.optString("selected_agent_name").ifBlank { null } }
                val messageId = payload.optString("message_id").ifBlank { null }
                val mode = payload.optString("mode").ifBlank { null }
                val approvalId = payload.optString("approval_id").ifBlank { null }
                notify { onChatEvent(type, text, runId, threadId, agentId, agentName, eventId, sequence, messageId, mode, approvalId) }
            }
        }
    }

    private fun notify(block: Listener.() -> Unit) {
        // Posting to the main looper keeps every listener call off the worker threads.
        mainHandler.post(Runnable { listener.block() })
    }

    @Synchronized
    private fun scheduleReconnect() {
        // Repeated requests from the reader's exit and from sendMessage collapse into one pending
        // reconnect.
        if (closedManually || reconnectRunnable != null) {
            return
        }
        val runnable = Runnable {
            // Cleared first so that a later failure can schedule another reconnect.
            reconnectRunnable = null
            if (!closedManually) {
                connect()
            }
        }
        reconnectRunnable = runnable
        mainHandler.postDelayed(runnable, RECONNECT_DELAY_MS)
    }

    @Synchronized
    private fun cancelReconnect() {
        reconnectRunnable?.let(mainHandler::removeCallbacks)
        reconnectRunnable = null
    }

    /**
     * Blocking call; callers run it on their own worker threads.
     */
    private fun loadAgents(): List<AgentSummary> {
        val request = Request.Builder()
            .url("$relayHttpBase/agents")
            .headers(headers)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty().ifBlank { "agents request failed" }
                throw IOException(message)
            }
            // A success body that is not JSON throws here and is reported by the caller.
            return JSONObject(body).optJSONArray("agents").toAgentList()
        }
    }

    private fun deleteAgentRequest(agentId: String) {
        val request = Request.Builder()
            .url("$relayHttpBase/agents/$agentId")
            .headers(headers)
            .delete()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-JSON error body falls back to a fixed message.
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty().ifBlank { "agent delete failed" }
                throw IOException(message)
            }
        }
    }
}
