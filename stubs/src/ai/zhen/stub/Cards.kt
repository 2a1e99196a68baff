// Stand-in for the app's backend server: tool cards built from the user's message, for local runs and tests.
package ai.zhen.stub

import java.io.File
import java.security.MessageDigest
import kotlin.math.abs

/** What a tool sees: the message, the company it names, the turn's attachments, a shared location. */
internal class CardCtx(
    val s: StubServer,
    val text: String,
    val user: String,
    val threadId: String,
    val attachments: List<Map<*, *>>,
    val location: Pair<Double, Double>?,
) {
    val company: String = companyIn(text) ?: s.enterprise.legalNameOf(user) ?: "未指明企业"
}

/** A tool result: arguments of the call, the card's title and data, the plain-text output. */
internal class CardOut(val args: Rec, val title: String, val data: Rec, val output: String)

/** A card type of `ToolCardView`, the tool that makes it, and the words in a message that call it. */
internal class CardSpec(val type: String, val tool: String, val label: String, val words: List<String>, val build: (CardCtx) -> CardOut)

internal val CARD_SPECS: List<CardSpec> = listOf(
    CardSpec("company_lookup", "company_lookup", "企业查询", listOf("工商", "企业信息", "查企业")) { c ->
        val f = registry(c)
        val data = rec("name" to c.company, "legalRep" to f["legalRep"], "regCapital" to f["regCapital"], "establishDate" to f["establishDate"],
            "regStatus" to f["regStatus"], "industry" to f["industry"], "creditCode" to f["creditCode"], "address" to f["address"])
        CardOut(rec("company" to c.company), c.company, data, "${c.company}：" + f.entries.joinToString("；") { "${it.key}=${it.value}" }.ifEmpty { "未找到登记信息" })
    },
    CardSpec("company_shareholders", "company_shareholders", "股东信息", listOf("股东", "股权")) { c ->
        val holders = shareholdersIn(c.text)
        CardOut(rec("company" to c.company), "${c.company} 股东", rec("name" to c.company, "shareholders" to holders),
            holders.joinToString("、") { "${it["name"]} ${it["percent"]}" }.ifEmpty { "消息中未给出股东" })
    },
    CardSpec("company_key_personnel", "company_key_personnel", "主要人员", listOf("高管", "主要人员", "董事长", "总经理")) { c ->
        val people = peopleIn(c.text)
        CardOut(rec("company" to c.company), "${c.company} 主要人员", rec("name" to c.company, "personnel" to people),
            people.joinToString("、") { "${it["position"]} ${it["name"]}" }.ifEmpty { "消息中未给出人员" })
    },
    CardSpec("due_diligence", "due_diligence", "尽职调查", listOf("尽调", "尽职调查")) { c ->
        val f = registry(c)
        val holders = shareholdersIn(c.text)
        val people = peopleIn(c.text)
        val missing = FACT_LABELS.filter { it.first !in f }.map { it.second }
        val data = rec("source" to "消息与本地档案", "base" to f,
            "control" to holders.maxByOrNull { (it["percent"] as String).trimEnd('%').toDouble() }?.let { rec("controller" to it["name"], "basis" to "持股 ${it["percent"]}") },
            "shareholders" to holders, "keyPersonnel" to people, "riskStatus" to if (missing.isEmpty()) "ok" else "incomplete",
            "unverified" to missing, "disclaimer" to "替身服务器：仅整理消息与本地档案中的信息，未查询任何登记机关。")
        CardOut(rec("company" to c.company), "${c.company} 尽调", data, "已整理 ${f.size} 项登记信息，${missing.size} 项待核实")
    },
    CardSpec("policy_match", "policy_match", "政策匹配", listOf("政策", "补贴", "申报")) { c ->
        val profile = c.s.enterprise.factsOf(c.s.enterprise.legalNameOf(c.user) ?: "").orEmpty()
        val topics = TOPIC.findAll(c.text).map { m -> generateSequence(m.groupValues[1]) { t -> TOPIC_STOP.firstOrNull { t.startsWith(it) }?.let { t.removePrefix(it) } }.last() }.filter { it.length >= 2 }.distinct().take(3).toList()
            .ifEmpty { listOfNotNull(profile["行业"], profile["主营业务"]).ifEmpty { listOf(c.company) } }
        val policies = topics.mapIndexed { i, t ->
            val matched = listOfNotNull(t, profile["行业"], profile["经营地区"]).filter { it.isNotBlank() }
            rec("name" to "$t 相关扶持政策", "category" to "企业扶持", "authority" to "${profile["经营地区"]?.substringBefore('、') ?: "属地"}主管部门",
                "benefit" to "按申报材料核定", "benefitSource" to "未核实", "matchedOn" to matched, "unverified" to listOf("申报条件", "扶持金额"),
                "materials" to listOf("营业执照", "近一年财务报表"), "window" to "以主管部门通知为准", "officialUrl" to "", "score" to 90 - i * 10)
        }
        CardOut(rec("company" to c.company, "topics" to topics), "${c.company} 可申报政策", rec("count" to policies.size, "policies" to policies,
            "disclaimer" to "替身服务器按消息关键词与企业档案匹配，条目未经核实。"), policies.joinToString("、") { it["name"] as String })
    },
    CardSpec("attestation", "attestation", "文件存证", listOf("存证")) { c ->
        val a = c.attachments.firstOrNull()
        val file = (a?.get("path") as? String)?.let { File(c.s.workspace, it) }?.takeIf { it.isFile }
        val bytes = file?.readBytes() ?: c.text.toByteArray()
        val sha = sha256(bytes)
        val data = rec("certId" to "cert_" + sha.take(12), "company" to c.company, "fileName" to ((a?.get("name") as? String) ?: "消息文本"),
            "sha256" to sha, "size" to bytes.size, "status" to "local", "verifyUrl" to "")
        CardOut(rec("file" to data["fileName"]), "存证 ${data["fileName"]}", data, "SHA-256 $sha")
    },
    CardSpec("report_card", "write_report", "研究报告", listOf("报告")) { c ->
        val title = "${c.company} 报告"
        val claims = sentences(c.text).map { rec("text" to it, "status" to "unverified", "sources" to listOf(rec("label" to "用户消息", "ref" to c.threadId))) }
        val files = c.attachments.map { a -> rec("text" to "附件 ${a["name"]}（${a["size"]} 字节）", "status" to "verified",
            "sources" to listOf(rec("label" to a["name"], "ref" to a["path"], "anchorStatus" to "local"))) }
        val sections = listOf(rec("heading" to "要点", "claims" to claims)) + if (files.isEmpty()) emptyList() else listOf(rec("heading" to "材料", "claims" to files))
        val rel = "deliverables/reports/${fileName(title)}.md"
        File(c.s.workspace, rel).apply { parentFile.mkdirs() }.writeText("# $title\n\n" + sections.joinToString("\n") { sec ->
            "## ${sec["heading"]}\n" + (sec["claims"] as List<*>).joinToString("") { "- ${(it as Map<*, *>)["text"]}\n" } })
        CardOut(rec("title" to title), title, rec("title" to title, "sections" to sections, "deliverableRel" to rel), "报告已写入 $rel")
    },
    CardSpec("map", "map_search", "地图", listOf("地图", "附近")) { c ->
        val coords = latLng(c.text) ?: c.location
        val query = (if ("地图" in c.text) c.text.substringAfter("地图") else c.text).split('。', '！', '？', '\n').first().trim(' ', '：', ':', '，')
            .ifBlank { "当前位置附近" }
        val places = query.split('、', '，', ',').map { it.trim() }.filter { it.isNotEmpty() && COORDS.find(it) == null }.take(5)
        val pois = places.mapIndexed { i, p -> rec("label" to ('A' + i).toString(), "name" to p, "address" to p,
            "lng" to (coords?.second ?: 0.0) + 0.002 * (i + 1), "lat" to (coords?.first ?: 0.0) + 0.001 * (i + 1)) }
        CardOut(rec("query" to query), "地图：$query", rec("query" to query, "center" to coords?.let { rec("lng" to it.second, "lat" to it.first) }, "pois" to pois),
            places.joinToString("、").ifEmpty { query })
    },
    CardSpec("chart", "make_chart", "图表", listOf("图表", "柱状图", "折线")) { c ->
        val pairs = PAIRS.findAll(c.text).map { it.groupValues[1] to it.groupValues[2].toDouble() }.toList()
        val (labels, values) = if (pairs.isNotEmpty()) pairs.unzip() else segments(c.text).let { seg -> seg to seg.map { it.length.toDouble() } }
        val name = if (pairs.isNotEmpty()) "数值" else "字数"
        val kind = if (listOf("折线", "趋势").any { it in c.text }) "line" else "bar"
        CardOut(rec("labels" to labels), "图表", rec("kind" to kind, "labels" to labels, "series" to listOf(rec("name" to name, "values" to values))),
            labels.zip(values).joinToString("、") { "${it.first}=${it.second}" })
    },
    CardSpec("workspace_search", "workspace_search", "工作区搜索", listOf("搜索")) { c ->
        val q = c.text.substringAfter("搜索").trim(' ', '：', ':').ifBlank { c.text }
        val hits = c.s.workspace.walkTopDown().filter { it.isFile && it.name.contains(q.take(8), ignoreCase = true) }
            .map { it.relativeTo(c.s.workspace).path }.take(10).toList()
        CardOut(rec("query" to q), "搜索：$q", rec("query" to q, "results" to hits), if (hits.isEmpty()) "工作区中没有名称含「$q」的文件" else hits.joinToString("\n"))
    },
)

/** The card specs the message calls, in list order. */
internal fun cardsFor(text: String): List<CardSpec> = CARD_SPECS.filter { spec -> spec.words.any { it in text } }

/** A company named in the message: a quoted name, else a run of words ending in 公司 / 集团 (leading verbs dropped). */
internal fun companyIn(text: String): String? {
    QUOTED.find(text)?.let { return it.groupValues[1].trim() }
    var name = COMPANY.find(text)?.value ?: return null
    while (true) name = LEAD.firstOrNull { name.startsWith(it) && name.length > it.length + 2 }?.let { name.removePrefix(it) } ?: break
    return name
}

/** Registry facts of the company: the stand-in's own enterprise profile, then what the message states. */
private fun registry(c: CardCtx): Map<String, String> {
    val out = linkedMapOf<String, String>()
    c.s.enterprise.factsOf(c.company)?.let { f ->
        f["行业"]?.let { out["industry"] = it }
        f["统一社会信用代码"]?.let { out["creditCode"] = it }
        f["经营地区"]?.let { out["address"] = it }
        out["regStatus"] = "存续"
    }
    for ((key, label) in FACT_LABELS) Regex("$label[为是:：\\s]*([^，,。；;\\s]+)").find(c.text)?.let { out[key] = it.groupValues[1] }
    return out
}

internal val FACT_LABELS = listOf("legalRep" to "法定代表人", "regCapital" to "注册资本", "establishDate" to "成立日期",
    "regStatus" to "登记状态", "industry" to "行业", "creditCode" to "信用代码", "address" to "地址")
private val QUOTED = Regex("[「“\"《]([^」”\"》]{2,40})[」”\"》]")
private val COMPANY = Regex("[\\p{IsHan}A-Za-z0-9（）()·]{2,40}?(?:有限责任公司|股份有限公司|有限公司|集团|公司)")
private val LEAD = listOf("请", "帮我", "帮忙", "给我", "查一下", "查询", "查查", "查", "看看", "看一下", "分析", "调查", "尽调", "监控",
    "关于", "对", "做", "一下", "出", "生成", "画", "的", "股东", "高管", "工商", "政策", "报告", "存证")
private val PERCENT = Regex("([\\p{IsHan}A-Za-z]{2,20}?)\\s*[:：]?\\s*(\\d+(?:\\.\\d+)?%)")
private val ROLE = Regex("(法定代表人|董事长|总经理|副总经理|董事|监事|财务总监|CEO|CTO|CFO)[:：\\s是为]*([\\p{IsHan}A-Za-z]{2,4})")
private val TOPIC = Regex("([\\p{IsHan}A-Za-z0-9]{2,12}?)(?:相关)?(?:政策|补贴)")
private val TOPIC_STOP = listOf("请", "帮我", "帮忙", "给我", "查一下", "查询", "查查", "看看", "看一下", "匹配", "申报", "有哪些", "适用", "可申报", "和", "与", "及")
private val PAIRS = Regex("([\\p{IsHan}A-Za-z]{1,8})\\s*[:：]?\\s*(-?\\d+(?:\\.\\d+)?)(?![\\d.%])")
private val COORDS = Regex("(-?\\d{1,3}\\.\\d+)\\s*[,，]\\s*(-?\\d{1,3}\\.\\d+)")

/** "lat,lng" (or "lng,lat", told apart by range) in [text], as lat to lng. */
internal fun latLng(text: String): Pair<Double, Double>? = COORDS.find(text)?.let {
    val (a, b) = it.groupValues[1].toDouble() to it.groupValues[2].toDouble()
    if (abs(a) > 90) b to a else a to b
}

internal fun segments(text: String) = text.split(Regex("[\\s，,、；;。！？!?：:]+")).map { it.trim() }.filter { it.length in 1..20 }
internal fun sentences(text: String) = text.split(Regex("(?<=[。！？!?；;\\n])")).map { it.trim() }.filter { it.isNotEmpty() }
internal fun fileName(s: String) = s.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(40)
private fun shareholdersIn(text: String) = PERCENT.findAll(text).map { rec("name" to it.groupValues[1], "percent" to it.groupValues[2]) }.toList()
private fun peopleIn(text: String) = ROLE.findAll(text).map { rec("name" to it.groupValues[2], "position" to it.groupValues[1]) }.toList()

internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
