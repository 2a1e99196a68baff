// Stand-in for the app's backend server: enterprise workbench state and routes, for local runs and tests.
package ai.zhen.stub

import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * One seeded enterprise (profile, projects, plan items, KPIs with readings, decisions, evidence,
 * cash accounts and entries) and a second, empty one; `today` and the runway are computed from that
 * state on every read.
 */
internal class EnterpriseArea(private val s: StubServer) {
    private class Ent(val id: String, val name: String) {
        val profile: Rec = rec("enterpriseId" to id)
        val members = mutableListOf<Rec>()
        val projects = mutableListOf<Rec>()
        val plan = mutableListOf<Rec>()
        val kpis = mutableListOf<Rec>()
        val readings = mutableListOf<Rec>()
        val decisions = mutableListOf<Rec>()
        val evidence = mutableListOf<Rec>()
        val accounts = mutableListOf<Rec>()
        val entries = mutableListOf<Rec>()
        val versions = mutableListOf<Rec>()
    }

    private val ents = LinkedHashMap<String, Ent>()

    init { seed() }

    fun routes() {
        s.get("v1/enterprises") { c ->
            val mine = ents.values.mapNotNull { e -> e.members.firstOrNull { it["actorId"] == c.user }?.let { rec("enterprise" to dto(e), "membership" to it) } }
            rec("enterprises" to mine, "currentEnterpriseId" to mine.firstOrNull()?.let { (it["enterprise"] as Map<*, *>)["id"] })
        }
        s.get("v1/enterprises/{id}/today") { c -> today(ent(c)) }
        s.get("v1/enterprises/{id}/profile") { c -> rec("profile" to ent(c).profile) }
        s.put("v1/enterprises/{id}/profile") { c ->
            val e = ent(c)
            for ((k, v) in c.body) if (k != "enterpriseId") plain(v)?.let { e.profile[k] = it }
            rec("profile" to e.profile)
        }
        s.post("v1/enterprises/{id}/brief") { c -> brief(ent(c), c.user) }

        s.get("v1/enterprises/{id}/members") { c -> rec("members" to ent(c).members) }
        s.post("v1/enterprises/{id}/members") { c ->
            val e = ent(c)
            val actor = c.need("actorId")
            if (e.members.any { it["actorId"] == actor }) fail(409, "already_member", "$actor 已是成员")
            rec("member" to member(e, actor, c.need("role")))
        }
        s.put("v1/enterprises/{id}/members/{actorId}") { c ->
            val m = ent(c).members.firstOrNull { it["actorId"] == c.p[1] } ?: fail(404, "not_found", "没有这个成员")
            c.s("role")?.let { m["role"] = it }
            c.s("status")?.let { m["status"] = it }
            m["updatedAt"] = s.now()
            rec("member" to m)
        }

        s.post("v1/enterprises/{id}/projects") { c ->
            val e = ent(c)
            val p = rec("id" to s.id("prj"), "enterpriseId" to e.id, "title" to c.need("title"), "kind" to (c.s("kind") ?: "general"),
                "status" to "planning", "objective" to c.s("objective"), "updatedAt" to s.now())
            e.projects += p
            rec("project" to p)
        }
        s.post("v1/enterprises/{id}/projects/{projectId}/status") { c ->
            val e = ent(c)
            val p = project(e, c.p[1])
            val to = c.need("status")
            val change = rec("id" to s.id("chg"), "enterpriseId" to e.id, "projectId" to p["id"], "fromStatus" to p["status"],
                "toStatus" to to, "note" to c.s("note"), "changedBy" to c.user, "changedAt" to s.now())
            p["status"] = to
            p["updatedAt"] = s.now()
            rec("project" to p, "change" to change)
        }
        s.get("v1/enterprises/{id}/projects/{projectId}/plan") { c ->
            val e = ent(c)
            rec("planItems" to e.plan.filter { it["projectId"] == project(e, c.p[1])["id"] }.sortedBy { it["orderIndex"] as Int })
        }
        s.post("v1/enterprises/{id}/projects/{projectId}/plan") { c ->
            val e = ent(c)
            val pid = project(e, c.p[1])["id"] as String
            val item = rec("id" to s.id("plan"), "enterpriseId" to e.id, "projectId" to pid, "horizon" to c.need("horizon"),
                "title" to c.need("title"), "owner" to c.s("owner"), "successCriteria" to c.s("successCriteria"),
                "status" to (c.s("status") ?: "todo"), "dueAt" to c.s("dueAt"),
                "orderIndex" to e.plan.count { it["projectId"] == pid }, "updatedAt" to s.now())
            e.plan += item
            touch(e, pid)
            rec("planItem" to item)
        }
        s.patch("v1/enterprises/{id}/plan/{itemId}") { c ->
            val e = ent(c)
            val item = e.plan.firstOrNull { it["id"] == c.p[1] } ?: fail(404, "not_found", "没有这个计划项")
            for (k in listOf("status", "owner", "title", "successCriteria", "dueAt")) c.s(k)?.let { item[k] = it }
            item["updatedAt"] = s.now()
            touch(e, item["projectId"] as String)
            rec("planItem" to item)
        }

        s.get("v1/enterprises/{id}/kpis") { c -> rec("kpis" to ent(c).kpis.filter { k -> c.q("projectId")?.let { it == k["projectId"] } ?: true }) }
        s.get("v1/enterprises/{id}/kpis/{kpiId}/readings") { c ->
            val e = ent(c)
            kpi(e, c.p[1])
            rec("readings" to e.readings.filter { it["kpiId"] == c.p[1] }.sortedByDescending { it["recordedAt"] as String })
        }
        s.patch("v1/enterprises/{id}/kpis/{kpiId}") { c ->
            val e = ent(c)
            val k = kpi(e, c.p[1])
            for (f in listOf("target", "baseline")) c.d(f)?.let { k[f] = it }
            for (f in listOf("baselineNote", "source")) c.s(f)?.let { k[f] = it }
            c.d("current")?.let { v ->
                k["current"] = v
                k["currentAt"] = s.now()
                e.readings += rec("id" to s.id("rd"), "kpiId" to k["id"], "value" to v, "note" to c.s("source"), "recordedAt" to s.now())
            }
            k["updatedAt"] = s.now()
            rec("kpi" to k)
        }

        s.get("v1/enterprises/{id}/decisions") { c -> rec("decisions" to ent(c).decisions.filter { d -> c.q("projectId")?.let { it == d["projectId"] } ?: true }) }
        s.post("v1/enterprises/{id}/decisions/{decisionId}/actions") { c ->
            val d = ent(c).decisions.firstOrNull { it["id"] == c.p[1] } ?: fail(404, "not_found", "没有这个决策")
            val status = when (c.need("action")) {
                "approve" -> "approved"
                "reject" -> "rejected"
                "request_materials", "request_material" -> "needs_material"
                else -> fail(400, "invalid_action", "不支持的决策动作：${c.s("action")}")
            }
            d["status"] = status
            d["resolutionNote"] = c.s("note")
            d["decidedBy"] = c.user
            d["decidedAt"] = if (status == "needs_material") null else s.now()
            rec("decision" to d)
        }

        s.get("v1/enterprises/{id}/cashflow/accounts") { c -> rec("accounts" to scoped(ent(c).accounts, c.q("projectId"))) }
        s.post("v1/enterprises/{id}/cashflow/accounts") { c ->
            val e = ent(c)
            val a = rec("id" to s.id("acct"), "enterpriseId" to e.id, "projectId" to (c.s("projectId") ?: ""), "name" to c.need("name"),
                "kind" to (c.s("kind") ?: "cash"), "balance" to (c.d("balance") ?: fail(400, "invalid_request", "缺少字段 balance")),
                "balanceAt" to (c.s("balanceAt") ?: s.now()), "note" to c.s("note"))
            e.accounts += a
            rec("account" to a)
        }
        s.patch("v1/enterprises/{id}/cashflow/accounts/{accountId}") { c ->
            val a = ent(c).accounts.firstOrNull { it["id"] == c.p[1] } ?: fail(404, "not_found", "没有这个账户")
            c.d("balance")?.let { a["balance"] = it; a["balanceAt"] = c.s("balanceAt") ?: s.now() }
            for (k in listOf("kind", "name", "note")) c.s(k)?.let { a[k] = it }
            rec("account" to a)
        }
        s.get("v1/enterprises/{id}/cashflow/entries") { c -> rec("entries" to scoped(ent(c).entries, c.q("projectId")).sortedByDescending { it["occurredAt"] as String }) }
        s.post("v1/enterprises/{id}/cashflow/entries") { c ->
            val e = ent(c)
            val kind = c.need("kind")
            val amount = c.d("amount") ?: fail(400, "invalid_request", "缺少字段 amount")
            if (amount <= 0) fail(400, "invalid_amount", "金额须大于 0")
            val entry = rec("id" to s.id("cash"), "enterpriseId" to e.id, "projectId" to (c.s("projectId") ?: ""), "kind" to kind,
                "amount" to amount, "occurredAt" to (c.s("occurredAt") ?: s.now()), "dueAt" to c.s("dueAt"),
                "counterparty" to c.s("counterparty"), "category" to c.s("category"), "note" to c.s("note"),
                "source" to (c.s("source") ?: "manual"), "settled" to (kind == "inflow" || kind == "outflow"),
                "createdBy" to c.user, "createdAt" to s.now())
            e.entries += entry
            rec("entry" to entry)
        }
        s.patch("v1/enterprises/{id}/cashflow/entries/{entryId}") { c ->
            val entry = ent(c).entries.firstOrNull { it["id"] == c.p[1] } ?: fail(404, "not_found", "没有这条台账")
            c.d("amount")?.let { entry["amount"] = it }
            c.b("settled")?.let { entry["settled"] = it }
            for (k in listOf("occurredAt", "dueAt", "counterparty", "category", "note")) c.s(k)?.let { entry[k] = it }
            rec("entry" to entry)
        }
        s.get("v1/enterprises/{id}/cashflow/runway") { c -> rec("runway" to runway(ent(c), c.q("projectId"))) }
    }

    /** Makes [user] a member (owner) of each seeded enterprise on first sign-in. */
    fun join(user: String) = ents.values.forEach { e ->
        if (e.members.none { it["actorId"] == user }) member(e, user, "owner")
    }

    /** Name of the first enterprise [user] belongs to, for the tool cards. */
    fun legalNameOf(user: String): String? =
        ents.values.firstOrNull { e -> e.members.any { it["actorId"] == user } }?.let { (it.profile["legalName"] as? String) ?: it.name }

    /** The registry facts the monitor compares when [company] is one of the stand-in's enterprises. */
    fun factsOf(company: String): Map<String, String>? = ents.values.firstOrNull { it.name == company || it.profile["legalName"] == company }?.let { e ->
        PROFILE_FACTS.mapNotNull { (k, label) -> e.profile[k]?.let { v -> label to (if (v is List<*>) v.joinToString("、") else v.toString()) } }.toMap()
    }

    private fun ent(c: Call): Ent {
        val e = ents[c.p[0]] ?: fail(404, "not_found", "没有这个企业")
        if (e.members.none { it["actorId"] == c.user && it["status"] == "active" }) fail(403, "forbidden", "你不是该企业的成员")
        return e
    }

    private fun project(e: Ent, id: String) = e.projects.firstOrNull { it["id"] == id } ?: fail(404, "not_found", "没有这个项目")
    private fun kpi(e: Ent, id: String) = e.kpis.firstOrNull { it["id"] == id } ?: fail(404, "not_found", "没有这个指标")
    private fun dto(e: Ent) = rec("id" to e.id, "name" to e.name)
    private fun touch(e: Ent, pid: String) { e.projects.firstOrNull { it["id"] == pid }?.set("updatedAt", s.now()) }
    private fun scoped(list: List<Rec>, pid: String?) = if (pid == null) list else list.filter { it["projectId"] == pid }

    private fun member(e: Ent, actor: String, role: String): Rec =
        rec("enterpriseId" to e.id, "actorId" to actor, "role" to role, "status" to "active", "createdAt" to s.now(), "updatedAt" to s.now())
            .also { e.members += it }

    private fun today(e: Ent): Rec {
        val now = Instant.now()
        val projects = e.projects.filter { it["status"] != "archived" }.map { p ->
            val items = e.plan.filter { it["projectId"] == p["id"] }
            fun n(st: String) = items.count { it["status"] == st }
            val done = n("done")
            rec("project" to p, "threadCount" to s.threads.countForProject(p["id"] as String),
                "stepCounts" to rec("total" to items.size, "completed" to done, "inProgress" to n("in_progress"), "blocked" to n("blocked"), "pending" to n("todo")),
                "progressPercent" to if (items.isEmpty()) null else done * 100 / items.size,
                "planCounts" to rec("total" to items.size, "done" to done),
                "latestActivityAt" to (items.map { it["updatedAt"] as String } + (p["updatedAt"] as String)).max())
        }
        val risks = mutableListOf<Rec>()
        for (i in e.plan) {
            val due = (i["dueAt"] as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: continue
            if (i["status"] == "done" || !due.isBefore(now)) continue
            val days = Duration.between(due, now).toDays()
            risks += rec("kind" to "overdue_plan", "severity" to if (days > 7) "high" else "warn", "title" to "计划逾期：${i["title"]}",
                "detail" to "已逾期 $days 天，负责人：${i["owner"] ?: "未指定"}", "projectId" to i["projectId"], "ref" to i["id"])
        }
        e.projects.filter { it["status"] == "blocked" }.forEach {
            risks += rec("kind" to "project_blocked", "severity" to "warn", "title" to "项目受阻：${it["title"]}", "detail" to "项目状态为受阻", "projectId" to it["id"], "ref" to it["id"])
        }
        val cash = runway(e, null)
        if (cash["status"] == "warn" || cash["status"] == "critical") {
            risks += rec("kind" to "cash_runway", "severity" to if (cash["status"] == "critical") "high" else "warn", "title" to "现金跑道偏短", "detail" to "按当前净流出，资金可支撑 ${cash["runwayLabel"]}")
        }
        val onTrack = e.kpis.count { k -> (k["current"] as? Double)?.let { kpiOnTrack(k, it) } == true }
        val noReading = e.kpis.count { it["current"] == null }
        e.kpis.filter { k -> (k["current"] as? Double)?.let { !kpiOnTrack(k, it) } == true }.forEach {
            risks += rec("kind" to "kpi_off_track", "severity" to "warn", "title" to "指标偏离：${it["name"]}", "detail" to "当前 ${it["current"]}${it["unit"]}，基线 ${it["baseline"]}${it["unit"]}", "projectId" to it["projectId"], "ref" to it["id"])
        }
        fun ev(st: String) = e.evidence.count { it["status"] == st }
        return rec(
            "enterprise" to dto(e), "profile" to e.profile,
            "actionableDecisions" to e.decisions.filter { it["status"] == "pending" || it["status"] == "needs_material" },
            "projects" to projects, "latestDeliverables" to e.versions.sortedByDescending { it["createdAt"] as String }.take(5),
            "evidenceSummary" to rec("missing" to ev("missing"), "unverified" to ev("unverified"), "verified" to ev("verified"), "rejected" to ev("rejected")),
            "risks" to risks, "kpiSummary" to rec("tracked" to e.kpis.size, "onTrack" to onTrack, "offTrack" to e.kpis.size - onTrack - noReading, "noReading" to noReading),
            "cashflow" to cash, "generatedAt" to s.now(),
        )
    }

    private fun kpiOnTrack(k: Rec, current: Double): Boolean =
        if (k["direction"] == "down") current <= (k["baseline"] as Double) else current >= (k["baseline"] as Double)

    private fun runway(e: Ent, pid: String?): Rec {
        val windowMonths = 3
        val since = Instant.now().minus(Duration.ofDays(30L * windowMonths))
        val accounts = scoped(e.accounts, pid)
        val entries = scoped(e.entries, pid)
        fun sum(kind: String, settled: Boolean?, recent: Boolean) = entries.filter { en ->
            en["kind"] == kind && (settled == null || en["settled"] == settled) &&
                (!recent || runCatching { Instant.parse(en["occurredAt"] as String).isAfter(since) }.getOrDefault(false))
        }.sumOf { it["amount"] as Double }
        val balance = accounts.sumOf { it["balance"] as Double }
        val inflow = (sum("inflow", null, true) + sum("receivable", true, true)) / windowMonths
        val outflow = (sum("outflow", null, true) + sum("payable", true, true)) / windowMonths
        val burn = outflow - inflow
        val days = if (burn > 0) balance / burn * 30 else null
        val recv = sum("receivable", false, false)
        val pay = sum("payable", false, false)
        val status = when {
            accounts.isEmpty() -> "unknown"
            days == null -> "healthy"
            days < 90 -> "critical"
            days < 180 -> "warn"
            days < 365 -> "watch"
            else -> "healthy"
        }
        val label = days?.let { if (it >= 60) "${(it / 30).roundToInt()} 个月" else "${it.roundToInt()} 天" } ?: "净流入，无跑道压力"
        fun metric(key: String, name: String, v: Double, dir: String) = rec("key" to key, "label" to name, "unit" to "元", "value" to v, "display" to money(v), "direction" to dir)
        return rec(
            "enterpriseId" to e.id, "projectId" to (pid ?: ""), "asOf" to s.now(), "cashBalance" to balance,
            "monthlyInflow" to inflow, "monthlyOutflow" to outflow, "netBurnPerMonth" to burn, "runwayDays" to days,
            "runwayLabel" to label, "receivableTotal" to recv, "payableTotal" to pay, "netCashPosition" to balance + recv - pay,
            "status" to status, "windowMonths" to windowMonths, "accountCount" to accounts.size, "entryCount" to entries.size,
            "metrics" to listOf(metric("cash_balance", "现金余额", balance, "up"), metric("net_burn", "月净流出", burn, "down"),
                metric("receivable", "应收未收", recv, "up"), metric("payable", "应付未付", pay, "down")),
        )
    }

    private fun money(v: Double) = if (abs(v) >= 10_000) "%.1f 万元".format(v / 10_000) else "%.0f 元".format(v)

    /** Writes the enterprise brief, built from today's state, as a new deliverable version. */
    private fun brief(e: Ent, user: String): Rec {
        val t = today(e)
        val version = e.versions.count { it["projectId"] == "" } + 1
        val name = "${e.name}-经营简报-v$version.md"
        val rel = "deliverables/$name"
        @Suppress("UNCHECKED_CAST")
        val text = buildString {
            appendLine("# ${e.profile["legalName"] ?: e.name} 经营简报（第 $version 版）")
            appendLine("\n生成时间：${t["generatedAt"]}  生成人：$user\n\n## 待决策")
            (t["actionableDecisions"] as List<Rec>).forEach { appendLine("- ${it["title"]}（${it["status"]}）：${it["recommendation"]}") }
            appendLine("\n## 项目进展")
            (t["projects"] as List<Rec>).forEach { p -> appendLine("- ${(p["project"] as Rec)["title"]}：${p["progressPercent"] ?: 0}%（计划 ${(p["planCounts"] as Rec)["done"]}/${(p["planCounts"] as Rec)["total"]}）") }
            appendLine("\n## 风险")
            (t["risks"] as List<Rec>).forEach { appendLine("- [${it["severity"]}] ${it["title"]}：${it["detail"]}") }
            val cash = t["cashflow"] as Rec
            appendLine("\n## 现金流\n- 余额 ${money(cash["cashBalance"] as Double)}，跑道 ${cash["runwayLabel"]}，状态 ${cash["status"]}")
        }
        File(s.workspace, rel).apply { parentFile.mkdirs(); writeText(text) }
        val v = rec("id" to s.id("dv"), "enterpriseId" to e.id, "projectId" to "", "path" to rel, "name" to name, "version" to version,
            "sha256" to sha256(text.toByteArray()), "evidenceIds" to e.evidence.filter { it["status"] == "verified" }.map { it["id"] }, "status" to "draft", "createdAt" to s.now())
        e.versions += v
        return rec("path" to rel, "name" to name, "version" to v)
    }

    private fun seed() {
        val e = Ent("ent_1", "衡川精密制造有限公司")
        ents[e.id] = e
        val now = Instant.now()
        fun at(days: Long) = now.plus(Duration.ofDays(days)).toString()
        e.profile.putAll(rec("legalName" to e.name, "creditCode" to "91330100MA2STUB01X", "industry" to "通用设备制造",
            "mainBusiness" to "精密零部件加工与装配", "size" to "100-299 人", "regions" to listOf("浙江", "江苏"),
            "goals" to listOf("交付准时率提升到 95%", "设备综合效率提升到 75%"), "painPoints" to listOf("排产靠人工", "应收回款慢"),
            "systems" to listOf("ERP", "MES"), "dataReadiness" to "部分数据在线", "budget" to "50-100 万元", "expectedTimeline" to "6 个月", "projectLead" to "生产副总"))
        fun project(title: String, kind: String, status: String, objective: String) =
            rec("id" to s.id("prj"), "enterpriseId" to e.id, "title" to title, "kind" to kind, "status" to status, "objective" to objective, "updatedAt" to at(-2)).also { e.projects += it }
        val p1 = project("生产排程数字化", "transformation", "active", "用 APS 替代人工排产")
        val p2 = project("应收账款治理", "finance", "planning", "应收周转天数降到 60 天")
        fun plan(p: Rec, horizon: String, title: String, owner: String, status: String, due: Long) {
            val n = e.plan.count { it["projectId"] == p["id"] }
            e.plan += rec("id" to s.id("plan"), "enterpriseId" to e.id, "projectId" to p["id"], "horizon" to horizon, "title" to title, "owner" to owner,
                "successCriteria" to "$title 通过验收", "status" to status, "dueAt" to at(due), "orderIndex" to n, "updatedAt" to at(-3))
        }
        plan(p1, "30d", "梳理现有排产流程", "王工", "done", -20)
        plan(p1, "30d", "采集设备与工单数据", "李工", "in_progress", -10)
        plan(p1, "90d", "APS 试点上线", "王工", "todo", 60)
        plan(p2, "30d", "应收账龄清单", "财务部", "todo", 14)
        fun kpi(p: Rec, name: String, unit: String, baseline: Double, target: Double, dir: String, values: List<Double>) {
            val k = rec("id" to s.id("kpi"), "enterpriseId" to e.id, "projectId" to p["id"], "name" to name, "unit" to unit, "baseline" to baseline,
                "baselineNote" to "立项时测算", "target" to target, "current" to values.lastOrNull(), "currentAt" to values.lastOrNull()?.let { at(-1) },
                "direction" to dir, "source" to "手工录入", "updatedAt" to at(-1))
            e.kpis += k
            values.forEachIndexed { i, v -> e.readings += rec("id" to s.id("rd"), "kpiId" to k["id"], "value" to v, "recordedAt" to at(-7L * (values.size - i))) }
        }
        kpi(p1, "设备综合效率", "%", 62.0, 75.0, "up", listOf(62.0, 64.5, 66.0))
        kpi(p1, "订单准时交付率", "%", 80.0, 95.0, "up", emptyList())
        kpi(p2, "应收周转天数", "天", 95.0, 60.0, "down", listOf(95.0, 99.0))
        listOf("verified", "verified", "unverified", "missing").forEach { e.evidence += rec("id" to s.id("evd"), "status" to it) }
        fun decision(p: Rec, title: String, question: String, recommendation: String, status: String) = e.decisions.add(rec(
            "id" to s.id("dec"), "enterpriseId" to e.id, "projectId" to p["id"], "title" to title, "question" to question,
            "impact" to "影响 ${p["title"]} 的进度", "recommendation" to recommendation, "alternatives" to listOf("暂缓", "分阶段实施"),
            "evidenceIds" to e.evidence.take(2).map { it["id"] }, "investment" to "约 30 万元", "expectedReturn" to "一年内收回",
            "risks" to listOf("数据质量不足"), "stopConditions" to listOf("试点三个月无改善"), "status" to status, "createdAt" to at(-4)))
        decision(p1, "采购 APS 排程系统", "是否本季度采购 APS 排程系统？", "先在一条产线试点", "pending")
        decision(p2, "引入应收保理", "是否对大客户应收引入保理？", "仅对账期超 90 天的客户使用", "needs_material")
        decision(p1, "设备联网改造", "是否为关键设备加装数据采集？", "优先改造瓶颈设备", "approved")
        e.accounts += rec("id" to s.id("acct"), "enterpriseId" to e.id, "projectId" to "", "name" to "基本户", "kind" to "bank", "balance" to 1_200_000.0, "balanceAt" to at(-1))
        e.accounts += rec("id" to s.id("acct"), "enterpriseId" to e.id, "projectId" to "", "name" to "备用金", "kind" to "cash", "balance" to 30_000.0, "balanceAt" to at(-1))
        fun entry(kind: String, amount: Double, days: Long, who: String, settled: Boolean, due: Long? = null) = e.entries.add(rec(
            "id" to s.id("cash"), "enterpriseId" to e.id, "projectId" to "", "kind" to kind, "amount" to amount, "occurredAt" to at(days),
            "dueAt" to due?.let { at(it) }, "counterparty" to who, "source" to "seed", "settled" to settled, "createdBy" to "system", "createdAt" to at(days)))
        for (m in 0L..2L) {
            entry("inflow", 420_000.0, -30 * m - 5, "华东机电", true)
            entry("outflow", 610_000.0, -30 * m - 10, "工资与材料", true)
        }
        entry("receivable", 350_000.0, -40, "苏南汽配", false, 20)
        entry("payable", 180_000.0, -15, "钢材供应商", false, 15)
        ents["ent_2"] = Ent("ent_2", "衡川智能装备有限公司")
    }

    companion object {
        val PROFILE_FACTS = listOf("legalName" to "企业名称", "creditCode" to "统一社会信用代码", "industry" to "行业",
            "mainBusiness" to "主营业务", "size" to "规模", "regions" to "经营地区", "projectLead" to "负责人")
    }
}
