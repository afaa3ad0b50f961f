// Stand-in for the NorbeBex relay server (which commands the user's computers): an in-memory
// server on a localhost port so the app's own code can run against it. Not the real relay.
package relaystub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.*

private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

class RelayStub(private val runMillis: Long = 300) {
    private class Msg(val id: String, val role: String, val text: String, val createdAt: Long,
                      val eventType: String = "", val sequence: Long = 0)
    private class Session(val id: String, val title: String, val threadId: String) {
        var status = "idle"; var runId = ""; var text = ""; var updatedAt = 0L
        val messages = mutableListOf<Msg>()
    }
    private class Project(val id: String, val name: String, val repoPath: String) { val sessions = mutableListOf<Session>() }
    private class Agent(val id: String, val name: String, val status: String, val ownerEmail: String) {
        val projects = mutableListOf<Project>()
        var runSession: Session? = null
        var pending: ScheduledFuture<*>? = null
    }
    private class Stream(val out: OutputStream, val done: CountDownLatch = CountDownLatch(1)) {
        fun close() { runCatching { out.close() }; done.countDown() }
    }
    private class Account(val email: String, val password: String) {
        val agents = mutableListOf<Agent>()
        val streams = mutableListOf<Stream>()
    }
    private class HttpError(val code: Int, message: String) : Exception(message)

    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val texts = mutableListOf<String>()
    private var eventSeq = 0L
    private var idSeq = 0L
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-stub-timer").apply { isDaemon = true } }

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newCachedThreadPool { Thread(it, "relay-stub-http").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s; pool = p
        return s.address.port
    }

    fun stop() {
        synchronized(lock) {
            for (acc in accounts.values) {
                acc.streams.forEach { it.close() }
                acc.streams.clear()
            }
        }
        server?.stop(0)
        pool?.shutdownNow()
        timer.shutdownNow()
    }

    /** Same as a successful /auth/register; returns false if the email is blank or already held. */
    fun addAccount(email: String, password: String): Boolean = synchronized(lock) {
        if (email.isBlank() || password.isBlank() || accounts.containsKey(email)) return false
        accounts[email] = seedAccount(email, password)
        true
    }

    fun forgetAgent(email: String, agentId: String) {
        synchronized(lock) { accounts[email]?.agents?.removeAll { it.id == agentId } }
    }

    fun userTexts(): List<String> = synchronized(lock) { texts.toList() }

    private fun newId(prefix: String) = "$prefix-${++idSeq}"

    private fun seedAccount(email: String, password: String): Account {
        val t = System.currentTimeMillis()
        return Account(email, password).apply {
            agents += Agent("agent-1", "工作站", "online", email).apply {
                projects += seed("shell-app", "/home/dev/shell-app", "修复登录页",
                    "登录按钮为什么没反应？", "点击事件没有绑定，已经补上。", t - 3_600_000)
                projects += seed("relay-docs", "/home/dev/relay-docs", "整理文档",
                    "Please outline the relay docs.", "已整理为三节：认证、事件流、消息。", t - 7_200_000)
            }
            agents += Agent("agent-2", "笔记本", "offline", email).apply {
                projects += seed("notes", "/Users/me/notes", "读书笔记",
                    "总结一下第三章。", "第三章讲一致性与共识。", t - 86_400_000)
            }
        }
    }

    private fun seed(name: String, path: String, title: String, q: String, a: String, t: Long) =
        Project(newId("proj"), name, path).apply {
            sessions += Session(newId("sess"), title, newId("thread")).apply {
                messages += Msg(newId("msg"), "user", q, t)
                messages += Msg(newId("msg"), "assistant", a, t + 5_000)
                status = "completed"; text = a; updatedAt = t + 5_000
            }
        }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            val route = ex.requestMethod.uppercase() + " " + path
            when (route) {
                "POST /auth/register" -> reply(ex, 200, register(body(ex)))
                "POST /auth/login" -> reply(ex, 200, login(body(ex)))
                else -> {
                    val acc = auth(ex)
                    when {
                        route == "GET /agents" -> reply(ex, 200, listAgents(acc))
                        route.startsWith("DELETE /agents/") -> reply(ex, 200, deleteAgent(acc, path.removePrefix("/agents/")))
                        route == "GET /v1/mobile/stream" -> openStream(ex, acc)
                        route == "POST /v1/mobile/messages" -> reply(ex, 200, message(acc, body(ex)))
                        else -> throw HttpError(404, "接口不存在")
                    }
                }
            }
        } catch (e: HttpError) {
            runCatching { reply(ex, e.code, obj("error" to e.message)) }
        } catch (e: Exception) {
            runCatching { reply(ex, 400, obj("error" to "请求无效：${e.message}")) }
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun body(ex: HttpExchange): JSONObject = try {
        JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
    } catch (e: Exception) { throw HttpError(400, "请求格式错误") }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun auth(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return synchronized(lock) { tokens[token]?.let { accounts[it] } } ?: throw HttpError(401, "未登录")
    }

    private fun issueToken(email: String): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        return obj("token" to token, "email" to email)
    }

    private fun register(b: JSONObject): JSONObject = synchronized(lock) {
        val email = b.optString("email").trim(); val password = b.optString("password")
        if (email.isBlank() || password.isBlank()) throw HttpError(400, "邮箱和密码不能为空")
        if (accounts.containsKey(email)) throw HttpError(409, "邮箱已注册")
        accounts[email] = seedAccount(email, password)
        issueToken(email)
    }

    private fun login(b: JSONObject): JSONObject = synchronized(lock) {
        val email = b.optString("email").trim()
        if (accounts[email]?.password != b.optString("password")) throw HttpError(401, "邮箱或密码错误")
        issueToken(email)
    }

    private fun listAgents(acc: Account): JSONObject = synchronized(lock) {
        obj("agents" to JSONArray(acc.agents.map {
            obj("id" to it.id, "name" to it.name, "status" to it.status, "role" to "owner", "ownerEmail" to it.ownerEmail)
        }))
    }

    private fun deleteAgent(acc: Account, id: String): JSONObject = synchronized(lock) {
        val agent = acc.agents.find { it.id == id } ?: throw HttpError(404, "电脑不存在")
        agent.pending?.cancel(false)
        acc.agents.remove(agent)
        obj("ok" to true)
    }

    // ---- event stream ----

    private fun openStream(ex: HttpExchange, acc: Account) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val st = Stream(ex.responseBody)
        synchronized(lock) {
            acc.streams += st
            send(acc, "connected", JSONObject(), to = listOf(st))
        }
        try { st.done.await() } catch (_: InterruptedException) {}
    }

    /** Writes one event to [to] (default: all open streams of [acc]), dropping dead ones; lock held. */
    private fun send(acc: Account, type: String, payload: JSONObject, n: Long = ++eventSeq, to: List<Stream> = acc.streams) {
        val json = obj("type" to type, "event_id" to n.toString(), "sequence" to n, "payload" to payload)
        val bytes = "id: $n\nevent: $type\ndata: $json\n\n".toByteArray(Charsets.UTF_8)
        val dead = to.filter { st -> runCatching { st.out.write(bytes); st.out.flush() }.isFailure }
        dead.forEach { it.close() }
        acc.streams.removeAll(dead)
    }

    // ---- mobile messages ----

    private fun message(acc: Account, b: JSONObject): JSONObject = synchronized(lock) {
        val p = b.optJSONObject("payload") ?: JSONObject()
        val type = b.optString("type")
        if (type !in listOf("overview_query", "thread_query", "run_query", "user_input", "control")) throw HttpError(400, "未知消息类型")
        val agent = acc.agents.find { it.id == p.optString("agent_id") } ?: throw HttpError(404, "电脑不存在")
        when (type) {
            "overview_query" -> send(acc, "overview", overview(agent))
            "thread_query" -> {
                val s = sessions(agent).find { it.threadId == p.optString("thread_id") } ?: throw HttpError(404, "会话不存在")
                send(acc, "thread_messages", obj("thread_id" to s.threadId, "messages" to JSONArray(s.messages.map(::msgJson))))
            }
            "run_query" -> {
                val s = agent.runSession
                send(acc, "run_status", obj("text" to if (s?.status == "running") "运行中" else "空闲",
                    "agent_id" to agent.id, "agent_name" to agent.name,
                    "run_id" to (s?.runId ?: ""), "thread_id" to (s?.threadId ?: "")))
            }
            "user_input" -> userInput(acc, agent, p)
            "control" -> {
                if (p.optString("action") != "cancel") throw HttpError(400, "不支持的操作")
                val s = agent.runSession?.takeIf { it.status == "running" } ?: throw HttpError(409, "没有正在运行的任务")
                agent.pending?.cancel(false)
                s.status = "cancelled"
                chatEvent(acc, agent, s, "run_cancelled", "已停止")
            }
        }
        obj("ok" to true)
    }

    private fun sessions(agent: Agent) = agent.projects.flatMap { it.sessions }

    private fun userInput(acc: Account, agent: Agent, p: JSONObject) {
        if (agent.status != "online") throw HttpError(409, "电脑离线")
        val text = p.optString("text")
        val threadId = p.optString("thread_id")
        val s = if (threadId.isNotBlank()) {
            sessions(agent).find { it.threadId == threadId } ?: throw HttpError(404, "会话不存在")
        } else {
            val project = agent.projects.firstOrNull() ?: throw HttpError(404, "电脑没有项目")
            Session(newId("sess"), text.trim().lineSequence().first().take(20), newId("thread"))
                .also { project.sessions.add(0, it) }
        }
        texts += text
        val now = System.currentTimeMillis()
        s.messages += Msg(newId("msg"), "user", text, now)
        s.text = text; s.updatedAt = now
        s.status = "running"; s.runId = newId("run")
        agent.runSession = s
        chatEvent(acc, agent, s, "run_started", "开始运行")
        chatEvent(acc, agent, s, "speak", "收到：$text")
        val runId = s.runId
        agent.pending = timer.schedule({
            synchronized(lock) {
                if (s.runId == runId && s.status == "running") {
                    s.status = "completed"
                    chatEvent(acc, agent, s, "run_completed", "已完成：\n\n$text")
                }
            }
        }, runMillis, TimeUnit.MILLISECONDS)
    }

    /** Stores an assistant message in [s]'s thread and emits it as a chat event; lock held. */
    private fun chatEvent(acc: Account, agent: Agent, s: Session, type: String, text: String) {
        val n = ++eventSeq
        val m = Msg(newId("msg"), "assistant", text, System.currentTimeMillis(), type, n)
        s.messages += m
        s.text = text; s.updatedAt = m.createdAt
        send(acc, type, obj("text" to text, "run_id" to s.runId, "thread_id" to s.threadId, "agent_id" to agent.id,
            "agent_name" to agent.name, "message_id" to m.id, "mode" to "chat", "approval_id" to ""), n)
    }

    private fun msgJson(m: Msg) = obj("id" to m.id, "role" to m.role, "text" to m.text, "created_at" to m.createdAt,
        "event_type" to m.eventType, "event_id" to (if (m.sequence > 0) m.sequence.toString() else ""),
        "sequence" to m.sequence.takeIf { it > 0 }, "message_id" to m.id, "mode" to "chat", "approval_id" to "")

    private fun overview(agent: Agent): JSONObject {
        val projects = JSONArray(); val sessions = JSONArray()
        for (p in agent.projects) {
            projects.put(obj("id" to p.id, "name" to p.name, "agent_id" to agent.id, "agent_name" to agent.name,
                "repo_path" to p.repoPath, "conversation_count" to p.sessions.size,
                "updated_at" to (p.sessions.maxOfOrNull { it.updatedAt } ?: 0L)))
            for (s in p.sessions) {
                sessions.put(obj("id" to s.id, "title" to s.title, "agent_id" to agent.id, "agent_name" to agent.name,
                    "project_id" to p.id, "project_name" to p.name, "status" to s.status, "run_id" to s.runId,
                    "thread_id" to s.threadId, "text" to s.text, "waiting_approval" to false, "updated_at" to s.updatedAt))
            }
        }
        return obj("projects" to projects, "sessions" to sessions,
            "selected_agent_id" to agent.id, "selected_agent_name" to agent.name)
    }
}

fun main(args: Array<String>) {
    val stub = RelayStub()
    val port = stub.start(args.firstOrNull()?.toIntOrNull() ?: 8790)
    println("relay stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
