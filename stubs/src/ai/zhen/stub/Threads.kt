// Stand-in for the app's backend server: threads, turns, items, approvals, user inputs and the SSE stream, for local runs and tests.
package ai.zhen.stub

import java.io.File
import java.io.IOException

/**
 * Threads and their turns. A turn runs on a worker: it records items and sends the thread's
 * events (`turn.status_changed`, `thread.updated`, `content.delta`, approval / user-input
 * requests, `usage.updated`, `error`, `done`), each with the thread's next `seq`. Words in the
 * message call tools ([CARD_SPECS]) and the approval / user-input / error steps ([APPROVAL_WORDS] ...).
 */
internal class ThreadArea(private val s: StubServer) {
    class Th(val id: String, var kind: String, var title: String, val createdAt: String, var metadata: Any?) {
        val status = "active"
        var updatedAt = createdAt
        var seq = 0L
        val events = mutableListOf<Pair<Long, String>>()
        val turns = mutableListOf<Turn>()
    }

    class Turn(val id: String, val th: Th, val seq: Long, val user: String, val createdAt: String) {
        var status = "running"
        val items = mutableListOf<Rec>()
        val steers = mutableListOf<String>()
        val partial = StringBuilder()
        @Volatile var ended = false
    }

    private class Pending(val turn: Turn, val kind: String) { var answer: Any? = null }
    private class Ended : RuntimeException()

    private val threads = LinkedHashMap<String, Th>()
    private val turns = HashMap<String, Turn>()
    private val pending = HashMap<String, Pending>()

    fun routes() {
        s.get("v1/threads") { c -> threads.values.filter { t -> c.q("status")?.let { it == t.status } ?: true }.sortedByDescending { it.updatedAt }.map { summary(it) } }
        s.post("v1/threads") { c -> detail(create(c.s("kind") ?: "code", c.s("title") ?: "New Thread", c.body["metadata"]?.let(::plain))) }
        s.get("v1/threads/{id}") { c -> detail(th(c.p[0])) }
        s.put("v1/threads/{id}") { c ->
            val t = th(c.p[0])
            c.s("title")?.takeIf { it.isNotBlank() }?.let { retitle(t, it) }
            detail(t)
        }
        s.delete("v1/threads/{id}") { c ->
            val t = th(c.p[0])
            t.turns.filter { !it.ended }.forEach { end(it, "interrupted") }
            threads.remove(t.id)
            s.lock.notifyAll()
        }
        s.get("v1/threads/{id}/turns") { c -> th(c.p[0]).turns.map { t -> rec("id" to t.id, "seq" to t.seq, "status" to t.status, "itemCount" to t.items.size, "createdAt" to t.createdAt) } }
        s.post("v1/threads/{id}/turns") { c ->
            val t = start(th(c.p[0]), c.need("content"), c.user, (c.body["attachments"]?.let(::plain) as? List<*>).orEmpty().filterIsInstance<Map<*, *>>(), c.s("model"))
            rec("turnId" to t.id, "sessionId" to "ses_" + t.th.id)
        }
        s.get("v1/turns/{id}/items") { c ->
            val t = turns[c.p[0]] ?: fail(404, "not_found", "没有这个回合")
            val since = c.q("sinceSeq")?.toLongOrNull() ?: 0L
            t.items.filter { (it["seq"] as Long) > since }
        }
        s.post("v1/threads/{id}/interrupt") { c -> end(running(th(c.p[0])), "interrupted") }
        s.post("v1/threads/{id}/steer") { c ->
            val t = running(th(c.p[0]))
            val text = c.need("content")
            t.steers += text
            item(t, "user_message", "content" to text)
            Unit
        }
        s.post("v1/approvals/{id}") { c ->
            val p = open(c.p[0], "approval")
            val ok = c.b("approved") ?: fail(400, "invalid_request", "缺少字段 approved")
            p.answer = ok
            emit(p.turn.th, "approval.resolved", "threadId" to p.turn.th.id, "turnId" to p.turn.id, "approvalId" to c.p[0], "approved" to ok)
            item(p.turn, "approval_response", "approvalId" to c.p[0], "approved" to ok, "reason" to if (ok) null else "用户拒绝")
            Unit
        }
        s.post("v1/user-inputs/{id}") { c ->
            val p = open(c.p[0], "input")
            val value = c.s("value") ?: fail(400, "invalid_request", "缺少字段 value")
            p.answer = value
            emit(p.turn.th, "user_input.resolved", "threadId" to p.turn.th.id, "turnId" to p.turn.id, "inputId" to c.p[0], "value" to value)
            item(p.turn, "user_input_response", "inputId" to c.p[0], "value" to value)
            Unit
        }
        s.get("v1/threads/{id}/events", locked = false) { c -> stream(c) }
    }

    // ── used by the other areas (under s.lock) ──────────────────────────────

    fun create(kind: String, title: String, metadata: Any?): Th =
        Th(s.id("th"), kind, title, s.now(), metadata).also { threads[it.id] = it }

    fun find(id: String): Th? = threads[id]
    fun turn(id: String): Turn? = turns[id]
    /** Registry facts of [company] from the latest company-lookup card made in any thread. */
    fun cardFacts(company: String): Map<String, String> {
        val data = turns.values.sortedBy { it.createdAt }.flatMap { it.items }
            .mapNotNull { ((it["card"] as? Map<*, *>)?.takeIf { c -> c["type"] == "company_lookup" })?.get("data") as? Map<*, *> }
            .lastOrNull { it["name"] == company } ?: return emptyMap()
        return FACT_LABELS.mapNotNull { (k, label) -> (data[k] as? String)?.let { label to it } }.toMap()
    }

    fun countForProject(projectId: String) = threads.values.count { (it.metadata as? Map<*, *>)?.get("projectId") == projectId }

    /** Records the user message and starts the turn on a worker. */
    fun start(th: Th, content: String, user: String, attachments: List<Map<*, *>>, model: String? = null): Turn {
        if (th.turns.any { !it.ended }) fail(409, "turn_running", "已有进行中的回合，请先停止或补充说明")
        if (s.auth.remaining(user) <= 0) fail(402, "insufficient_credits", "智点已用完")
        val t = Turn(s.id("turn"), th, th.turns.size + 1L, user, s.now())
        th.turns += t
        turns[t.id] = t
        item(t, "user_message", "content" to content, "attachments" to attachments.ifEmpty { null })
        status(t, "running")
        s.workers.execute { runCatching { run(t, content, attachments, model) } }
        return t
    }

    // ── the turn ────────────────────────────────────────────────────────────

    private fun run(t: Turn, content: String, attachments: List<Map<*, *>>, model: String?) {
        val notes = mutableListOf<String>()
        try {
            pause()
            step(t) { if (t.seq == 1L && t.th.title.trim() in DEFAULT_TITLES) retitle(t.th, content.lineSequence().first().take(24)) }
            var location: Pair<Double, Double>? = null
            val inputKind = INPUT_WORDS.entries.firstOrNull { (_, words) -> words.any { it in content } }?.key
            if (inputKind != null) {
                val inputId = s.id("input")
                val options = if (inputKind == "options") segments(content).filter { seg -> INPUT_WORDS.values.flatten().none { it in seg } }.take(4)
                    .ifEmpty { listOf("继续", "暂停") }.map { rec("label" to it, "description" to "来自你的消息") } else null
                val prompt = when (inputKind) {
                    "location" -> "请分享你当前的位置"
                    "options" -> "请在这几项里选一个"
                    else -> "请补充说明：${content.take(30)}"
                }
                val inputType = if (inputKind == "location") "location" else if (inputKind == "text") "text" else null
                val value = ask(t, inputId, "input") {
                    val f = arrayOf("inputId" to inputId, "prompt" to prompt, "options" to options, "inputType" to inputType)
                    item(t, "user_input_request", *f)
                    emit(t.th, "user_input.requested", "threadId" to t.th.id, "turnId" to t.id, *f)
                    status(t, "waiting_input")
                } as String
                notes += "你的回复：「$value」"
                if (inputKind == "location") location = latLng(value)
            }
            val specs = cardsFor(content).toMutableList()
            if (location != null && specs.none { it.type == "map" }) specs += CARD_SPECS.first { it.type == "map" }
            for (spec in specs) {
                val callId = s.id("call")
                val started = System.currentTimeMillis()
                val out = step(t) {
                    spec.build(CardCtx(s, content, t.user, t.th.id, attachments, location)).also {
                        item(t, "tool_call", "toolCallId" to callId, "function" to rec("name" to spec.tool, "arguments" to toJson(it.args).toString()))
                    }
                }
                pause()
                step(t) {
                    item(t, "tool_result", "toolCallId" to callId, "output" to out.output, "isError" to false,
                        "durationMs" to System.currentTimeMillis() - started, "card" to rec("type" to spec.type, "title" to out.title, "data" to out.data))
                    (out.data["deliverableRel"] as? String)?.let { emit(t.th, "workspace.changed", "path" to it, "change" to "created") }
                }
                notes += "${spec.label}：${out.output.lineSequence().first().take(60)}"
            }
            if (APPROVAL_WORDS.any { it in content }) notes += approveWrite(t, content)
            if (ERROR_WORDS.any { it in content }) {
                step(t) {
                    val msg = "工具执行失败：消息要求「${ERROR_WORDS.first { it in content }}」"
                    item(t, "error", "code" to "tool_error", "message" to msg)
                    emit(t.th, "error", "threadId" to t.th.id, "turnId" to t.id, "code" to "tool_error", "message" to msg)
                    finish(t, "failed")
                }
                return
            }
            var steered = 0
            var text = reply(content, attachments, notes)
            while (true) {
                for (chunk in text.chunked(8)) {
                    step(t) { t.partial.append(chunk); emit(t.th, "content.delta", "threadId" to t.th.id, "turnId" to t.id, "delta" to chunk) }
                    pause(s.stepDelayMs / 4)
                }
                text = step(t) { t.steers.drop(steered).also { steered = t.steers.size } }.joinToString("") { "\n\n收到补充：「$it」，已按此调整。" }
                if (text.isEmpty()) break
            }
            step(t) {
                val answer = t.partial.toString()
                item(t, "assistant_message", "content" to answer, "model" to (model ?: "stub"))
                t.partial.setLength(0)
                val cost = ((content.length + answer.length) / 20).coerceAtLeast(1)
                val left = s.auth.spend(t.user, cost)
                emit(t.th, "usage.updated", "usage" to rec("inputTokens" to content.length, "outputTokens" to answer.length, "credits" to cost, "remaining" to left))
                finish(t, "completed")
            }
        } catch (_: Ended) {
        } catch (_: InterruptedException) {
        }
    }

    /** A `write_file` tool call that waits for approval, then writes the message into the workspace. */
    private fun approveWrite(t: Turn, content: String): String {
        val rel = "deliverables/notes/${fileName(content.take(16))}.md"
        val callId = s.id("call")
        val args = rec("path" to rel, "content" to content)
        step(t) { item(t, "tool_call", "toolCallId" to callId, "function" to rec("name" to "write_file", "arguments" to toJson(args).toString())) }
        val approvalId = s.id("appr")
        val mutation = rec("path" to rel, "kind" to "create", "newContent" to content,
            "diff" to content.lines().joinToString("\n") { "+$it" }, "timestamp" to s.now())
        val ok = ask(t, approvalId, "approval") {
            val f = arrayOf("approvalId" to approvalId, "toolName" to "write_file", "toolArgs" to args, "reason" to "将在工作区写入 $rel", "mutations" to listOf(mutation))
            item(t, "approval_request", *f)
            emit(t.th, "approval.requested", "threadId" to t.th.id, "turnId" to t.id, *f)
            status(t, "waiting_approval")
        } as Boolean
        return step(t) {
            if (ok) {
                File(s.workspace, rel).apply { parentFile.mkdirs() }.writeText(content)
                emit(t.th, "workspace.changed", "path" to rel, "change" to "created")
            }
            item(t, "tool_result", "toolCallId" to callId, "output" to if (ok) "已写入 $rel" else "用户拒绝，未写入",
                "isError" to !ok, "mutations" to if (ok) listOf(mutation) else null)
            if (ok) "已获批准，写入 $rel" else "写入 $rel 未获批准，没有写入"
        }
    }

    /** Sends a request via [send], waits for its answer (POST approvals / user-inputs), then resumes the turn. */
    private fun ask(t: Turn, id: String, kind: String, send: () -> Unit): Any = synchronized(s.lock) {
        if (t.ended || !s.running) throw Ended()
        val p = Pending(t, kind)
        pending[id] = p
        send()
        while (p.answer == null) {
            if (t.ended || !s.running) throw Ended()
            s.lock.wait(500)
        }
        pending.remove(id)
        status(t, "running")
        p.answer!!
    }

    private fun reply(content: String, attachments: List<Map<*, *>>, notes: List<String>) = buildString {
        append("你说：「").append(content.trim()).append("」。")
        if (attachments.isNotEmpty()) append("\n\n已收到附件：").append(attachments.joinToString("、") { "${it["name"]}（${(it["size"] as? Number)?.toLong()} 字节）" }).append("。")
        notes.forEach { append("\n\n").append(it) }
        val parts = sentences(content)
        append("\n\n共 ${content.trim().length} 个字、${parts.size} 句。")
        segments(content).take(5).takeIf { it.isNotEmpty() }?.let { append("要点：").append(it.joinToString("、")).append("。") }
    }

    /** Runs one step of [t] under the lock; a turn that has ended (interrupt, delete, stop) goes no further. */
    private fun <T> step(t: Turn, block: () -> T): T = synchronized(s.lock) {
        if (t.ended || !s.running) throw Ended()
        block()
    }

    private fun pause(ms: Long = s.stepDelayMs) { if (ms > 0) Thread.sleep(ms) }

    // ── state changes (under s.lock) ────────────────────────────────────────

    private fun th(id: String) = threads[id] ?: fail(404, "not_found", "会话不存在或已删除")
    private fun running(th: Th) = th.turns.lastOrNull { !it.ended } ?: fail(409, "no_running_turn", "当前没有进行中的回合")
    private fun open(id: String, kind: String) = pending[id]?.takeIf { it.kind == kind && it.answer == null && !it.turn.ended }
        ?: fail(404, "not_found", "该请求不存在或已处理")

    private fun retitle(th: Th, title: String) {
        th.title = title
        th.updatedAt = s.now()
        emit(th, "thread.updated", "threadId" to th.id, "title" to title)
    }

    private fun status(t: Turn, status: String) {
        t.status = status
        emit(t.th, "turn.status_changed", "threadId" to t.th.id, "turnId" to t.id, "status" to status)
    }

    private fun finish(t: Turn, status: String) {
        status(t, status)
        t.ended = true
        emit(t.th, "done", "threadId" to t.th.id, "turnId" to t.id)
    }

    /** Ends a running turn now (interrupt): keeps the text streamed so far as the reply. */
    private fun end(t: Turn, status: String) {
        if (t.ended) return
        if (t.partial.isNotEmpty()) item(t, "assistant_message", "content" to t.partial.toString(), "model" to "stub")
        finish(t, status)
        pending.values.removeIf { it.turn == t }
        s.lock.notifyAll()
    }

    private fun emit(th: Th, type: String, vararg f: Pair<String, Any?>) {
        val seq = ++th.seq
        th.events += seq to toJson(rec("type" to type, "seq" to seq, *f)).toString()
        th.updatedAt = s.now()
        s.lock.notifyAll()
    }

    private fun item(t: Turn, kind: String, vararg f: Pair<String, Any?>): Rec {
        val seq = ++t.th.seq
        return rec("kind" to kind, "id" to s.id("item"), "turnId" to t.id, "threadId" to t.th.id, "seq" to seq, "createdAt" to s.now(), *f)
            .also { t.items += it }
    }

    private fun summary(t: Th) = rec("id" to t.id, "kind" to t.kind, "title" to t.title, "status" to t.status, "turnCount" to t.turns.size, "updatedAt" to t.updatedAt, "metadata" to t.metadata)
    private fun detail(t: Th) = rec("id" to t.id, "kind" to t.kind, "title" to t.title, "status" to t.status, "createdAt" to t.createdAt, "updatedAt" to t.updatedAt, "metadata" to t.metadata)

    // ── SSE ─────────────────────────────────────────────────────────────────

    /** Replays the thread's events after `sinceSeq`, then streams new ones; a comment line after 15 s without events. */
    private fun stream(c: Call): Any {
        var last = c.q("sinceSeq")?.toLongOrNull() ?: 0L
        synchronized(s.lock) { th(c.p[0]) }
        c.ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        c.ex.responseHeaders.set("Cache-Control", "no-cache")
        c.ex.sendResponseHeaders(200, 0)
        val out = c.ex.responseBody
        var wrote = System.currentTimeMillis()
        try {
            while (s.running) {
                val batch = synchronized(s.lock) {
                    val th = threads[c.p[0]] ?: return@synchronized null
                    if (th.events.none { it.first > last }) s.lock.wait(HEARTBEAT_MS)
                    th.events.filter { it.first > last }
                } ?: break
                if (batch.isEmpty() && System.currentTimeMillis() - wrote < HEARTBEAT_MS) continue
                wrote = System.currentTimeMillis()
                if (batch.isEmpty()) out.write(": heartbeat\n\n".toByteArray())
                for ((seq, json) in batch) {
                    out.write("data: $json\n\n".toByteArray())
                    last = seq
                }
                out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            runCatching { c.ex.close() }
        }
        return Streamed
    }

    companion object {
        const val HEARTBEAT_MS = 15_000L
        val DEFAULT_TITLES = setOf("", "New Thread", "新对话", "新会话")
        val APPROVAL_WORDS = listOf("写入", "保存文件", "审批")
        val ERROR_WORDS = listOf("报错", "出错", "失败")
        val INPUT_WORDS = linkedMapOf("location" to listOf("位置", "定位"), "options" to listOf("选择", "选项"), "text" to listOf("补充", "问我"))
    }
}
