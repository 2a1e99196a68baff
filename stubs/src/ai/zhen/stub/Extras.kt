// Stand-in for the app's backend server: monitor, automations, context signals + intent digests, presence, replay shares — for local runs and tests.
package ai.zhen.stub

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal class ExtrasArea(private val s: StubServer) {
    private val subs = mutableListOf<Rec>()
    private val snapshots = HashMap<String, Map<String, String>>()
    private val notifications = mutableListOf<Rec>()
    private val rules = mutableListOf<Rec>()
    private val ruleOwner = HashMap<String, String>()
    private val runs = mutableListOf<Rec>()
    private val signals = mutableListOf<Pair<String, Rec>>()
    private val digests = mutableListOf<Pair<String, Rec>>()
    private val presence = HashMap<Pair<String, String>, Rec>()
    private class Share(val rec: Rec, val threadId: String, val owner: String, val whole: Boolean)
    private val shares = LinkedHashMap<String, Share>()

    fun routes() {
        // ── company monitor ──
        s.get("v1/monitor/subscriptions") { rec("subscriptions" to subs) }
        s.post("v1/monitor/subscriptions") { c ->
            val company = c.s("company")?.trim().orEmpty()
            if (company.length < 2) fail(400, "invalid_company", "请输入完整的企业名称")
            if (subs.any { it["companyName"] == company }) fail(409, "already_watching", "已在监控：$company")
            val sub = rec("id" to s.id("sub"), "companyName" to company, "creditCode" to s.enterprise.factsOf(company)?.get("统一社会信用代码"),
                "companyId" to "co_" + sha256(company.toByteArray()).take(10), "createdAt" to s.now(), "active" to true, "failCount" to 0,
                "nextScanAt" to Instant.now().plus(Duration.ofDays(1)).toString())
            subs += sub
            rec("subscription" to sub)
        }
        s.delete("v1/monitor/subscriptions/{id}") { c -> if (!subs.removeIf { it["id"] == c.p[0] }) fail(404, "not_found", "没有这个监控") }
        s.post("v1/monitor/scan") { scan() }
        s.get("v1/monitor/notifications") { c ->
            val unreadOnly = c.q("unreadOnly") == "1"
            rec("notifications" to notifications.filter { !unreadOnly || it["read"] == false }.take(c.q("limit")?.toIntOrNull() ?: 50),
                "unread" to notifications.count { it["read"] == false })
        }
        s.post("v1/monitor/notifications/read") { c ->
            val ids = c.strs("ids")
            val hit = notifications.filter { it["read"] == false && (ids == null || it["id"] in ids) }
            hit.forEach { it["read"] = true }
            rec("updated" to hit.size)
        }

        // ── automations ──
        s.get("v1/automations/rules") { c -> rules.filter { ruleOwner[it["id"]] == c.user } }
        s.post("v1/automations/rules") { c ->
            val schedule = c.body["schedule"]?.let(::plain) as? Map<*, *>
            val every = (schedule?.get("everyMinutes") as? Number)?.toInt()
            val next = schedule?.get("nextRunAt") as? String
            val rule = rec("id" to s.id("rule"), "name" to c.need("name"), "kind" to (c.s("kind") ?: "schedule"), "enabled" to (c.b("enabled") ?: true),
                "prompt" to c.need("prompt"), "schedule" to (if (every != null || next != null) rec("everyMinutes" to every,
                    "nextRunAt" to (next ?: Instant.now().plus(Duration.ofMinutes(every!!.toLong())).toString())) else null),
                "approvalMode" to (c.s("approvalMode") ?: "auto"), "createdAt" to s.now(), "updatedAt" to s.now())
            rules += rule
            ruleOwner[rule["id"] as String] = c.user
            rule
        }
        s.post("v1/automations/rules/{id}/trigger") { c -> fire(rule(c), "manual") }
        s.delete("v1/automations/rules/{id}") { c -> rules.remove(rule(c)); Unit }
        s.get("v1/automations/runs") { c -> runs.filter { ruleOwner[it["ruleId"]] == c.user }.onEach { refresh(it) }.sortedByDescending { it["createdAt"] as String } }

        // ── context signals and intent digests ──
        s.post("v1/context-events") { c ->
            val list = (c.body["signals"]?.let(::plain) as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            val ok = list.filter { (it["text"] as? String)?.isNotBlank() == true && it["kind"] is String && it["source"] is String }
            val ids = ok.map { sig ->
                val id = s.id("sig")
                signals += c.user to rec("id" to id, "kind" to sig["kind"], "source" to sig["source"], "text" to sig["text"],
                    "title" to sig["title"], "occurredAt" to (sig["occurredAt"] ?: s.now()), "analyzed" to false)
                id
            }
            rec("accepted" to ok.size, "rejected" to list.size - ok.size, "ids" to ids)
        }
        s.post("v1/intent/digest") { c -> digest(c.user) }
        s.get("v1/intent/digests") { c -> rec("digests" to digests.filter { it.first == c.user }.map { it.second }.reversed().take(c.q("limit")?.toIntOrNull() ?: 20)) }

        // ── presence ──
        s.post("v1/presence") { c ->
            val device = c.need("deviceId")
            presence[c.user to device] = rec("deviceId" to device, "kind" to (c.s("kind") ?: "mobile"), "threadId" to c.s("threadId"),
                "title" to c.s("title"), "updatedAt" to System.currentTimeMillis())
            val fresh = System.currentTimeMillis() - PRESENCE_TTL_MS
            rec("peers" to presence.filter { (k, v) -> k.first == c.user && k.second != device && (v["updatedAt"] as Long) > fresh }.values.toList())
        }

        // ── replay shares ──
        s.post("v1/replay/share") { c ->
            val th = s.threads.find(c.need("threadId")) ?: fail(404, "not_found", "会话不存在")
            val turnId = c.s("turnId")?.also { id -> if (th.turns.none { it.id == id }) fail(404, "not_found", "回合不存在") }
                ?: th.turns.lastOrNull()?.id ?: fail(400, "no_turns", "会话还没有可分享的内容")
            val token = s.token(8)
            shares[token] = Share(rec("token" to token, "turnId" to turnId, "title" to th.title, "createdAt" to s.now()), th.id, c.user, c.s("turnId") == null)
            rec("url" to s.baseUrl + "r/" + token)
        }
        s.get("v1/replay/mine") { c -> rec("shares" to shares.values.filter { it.owner == c.user }.map { it.rec }) }
        s.delete("v1/replay/share/{token}") { c ->
            val sh = shares[c.p[0]]?.takeIf { it.owner == c.user } ?: fail(404, "not_found", "没有这个分享")
            sh.rec["revokedAt"] = s.now()
        }
        s.get("r/{token}", open = true) { c ->
            val sh = shares[c.p[0]] ?: fail(404, "not_found", "分享不存在")
            if (sh.rec["revokedAt"] != null) fail(410, "revoked", "分享已撤销")
            val th = s.threads.find(sh.threadId) ?: fail(410, "gone", "会话已删除")
            rec("title" to th.title, "items" to th.turns.filter { sh.whole || it.id == sh.rec["turnId"] }.flatMap { it.items })
        }
    }

    /** Runs due scheduled rules every few seconds. */
    fun startScheduler() = s.workers.execute {
        while (s.running) {
            runCatching { Thread.sleep(5_000) }.onFailure { return@execute }
            synchronized(s.lock) {
                for (r in rules) {
                    @Suppress("UNCHECKED_CAST") val sch = r["schedule"] as? Rec ?: continue
                    val every = sch["everyMinutes"] as? Int ?: continue
                    if (r["enabled"] != true || Instant.parse(sch["nextRunAt"] as String).isAfter(Instant.now())) continue
                    sch["nextRunAt"] = Instant.now().plus(Duration.ofMinutes(every.toLong())).toString()
                    runCatching { fire(r, "schedule") }
                }
            }
        }
    }

    private fun rule(c: Call) = rules.firstOrNull { it["id"] == c.p[0] && ruleOwner[it["id"]] == c.user } ?: fail(404, "not_found", "没有这个规则")

    /** Starts the rule's prompt as a turn in its thread (made on first run) and records the run. */
    private fun fire(r: Rec, source: String): Rec {
        val th = (r["threadId"] as? String)?.let { s.threads.find(it) }
            ?: s.threads.create("automation", r["name"] as String, rec("tags" to listOf("automation"))).also { r["threadId"] = it.id }
        val run = rec("id" to s.id("run"), "ruleId" to r["id"], "ruleName" to r["name"], "source" to source, "threadId" to th.id, "createdAt" to s.now())
        r["lastTriggeredAt"] = s.now()
        try {
            run["turnId"] = s.threads.start(th, r["prompt"] as String, ruleOwner[r["id"]]!!, emptyList()).id
        } catch (e: ApiError) {
            if (source == "manual") throw e
            run["status"] = "skipped"
        }
        runs += run
        return refresh(run)
    }

    private fun refresh(run: Rec): Rec {
        (run["turnId"] as? String)?.let { s.threads.turn(it) }?.let { run["status"] = it.status }
        return run
    }

    private fun scan(): Rec {
        var changed = 0
        for (sub in subs.filter { it["active"] == true }) {
            val name = sub["companyName"] as String
            val facts = linkedMapOf("企业名称" to name) + (s.enterprise.factsOf(name) ?: s.threads.cardFacts(name))
            val before = snapshots[sub["id"]].orEmpty()
            val diff = facts.filter { (k, v) -> before[k] != v }.map { (k, v) ->
                rec("id" to s.id("chg"), "companyId" to sub["companyId"], "factKey" to k, "label" to k, "oldValue" to before[k].orEmpty(),
                    "newValue" to v, "sourceLabel" to if (before.isEmpty()) "首次扫描（基线）" else "替身服务器档案", "changedAt" to s.now())
            }
            snapshots[sub["id"] as String] = facts
            sub["lastScanAt"] = s.now()
            sub["nextScanAt"] = Instant.now().plus(Duration.ofDays(1)).toString()
            if (diff.isEmpty()) continue
            changed++
            sub["lastChangeAt"] = s.now()
            notifications.add(0, rec("id" to s.id("ntf"), "companyName" to name, "changes" to diff, "read" to false, "createdAt" to s.now()))
        }
        return rec("summary" to rec("scanned" to subs.count { it["active"] == true }, "changed" to changed, "pushed" to changed, "failed" to 0))
    }

    /** A digest of the user's signals not yet analyzed, with the actions their text suggests. */
    private fun digest(user: String): Rec {
        val fresh = signals.filter { it.first == user && it.second["analyzed"] == false }.map { it.second }
        fresh.forEach { it["analyzed"] = true }
        val bySource = fresh.groupingBy { it["source"] as String }.eachCount()
        val text = if (fresh.isEmpty()) "最近没有新的信号。" else buildString {
            append("共 ${fresh.size} 条新信号（").append(bySource.entries.joinToString("、") { "${it.key} ${it.value}" }).append("）：")
            fresh.take(8).forEach { append("\n· ").append(it["title"]?.let { t -> "$t：" } ?: "").append((it["text"] as String).take(60)) }
        }
        val d = rec("id" to s.id("dig"), "digest" to text, "signalCount" to fresh.size, "analyzedAt" to s.now(),
            "analyzedIds" to fresh.map { it["id"] }, "actions" to fresh.flatMap { actions(it["text"] as String) }.take(6))
        digests += user to d
        return d
    }

    private fun actions(text: String): List<Rec> {
        val out = mutableListOf<Rec>()
        PHONE_NO.find(text)?.let { out += rec("type" to "call", "label" to "回拨 ${it.value}", "number" to it.value) }
        TIME.find(text)?.let { m ->
            val hour = m.groupValues[1].toInt().let { if (("下午" in text || "晚上" in text) && it < 12) it + 12 else it }
            val minute = m.groupValues[2].toIntOrNull() ?: if (m.groupValues[0].endsWith("半")) 30 else 0
            if (hour in 0..23 && minute in 0..59) {
                val day = LocalDate.now().plusDays(if ("后天" in text) 2 else if ("明天" in text) 1 else 0)
                val begin = day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant()
                out += rec("type" to "alarm", "label" to "%02d:%02d 提醒".format(hour, minute), "hour" to hour, "minute" to minute, "message" to text.take(40))
                out += rec("type" to "calendar", "label" to "加入日程", "title" to text.take(30), "beginTime" to begin.toString(), "endTime" to begin.plus(Duration.ofHours(1)).toString())
            }
        }
        PLACE.find(text)?.let { m ->
            val place = listOf("到", "在", "去").fold(m.value) { p, w -> p.substringAfterLast(w) }
            out += rec("type" to "navigate", "label" to "导航到 $place", "query" to place)
        }
        if (out.isEmpty()) out += rec("type" to "note", "label" to "记下来", "text" to text.take(200))
        return out
    }

    companion object {
        const val PRESENCE_TTL_MS = 5 * 60_000L
        val PHONE_NO = Regex("1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}")
        val TIME = Regex("(\\d{1,2})\\s*[:：点时]\\s*(\\d{1,2}|半)?")
        val PLACE = Regex("[\\p{IsHan}A-Za-z0-9]{2,20}(?:路|街|大道|号|大厦|广场|中心|小区)")
    }
}
