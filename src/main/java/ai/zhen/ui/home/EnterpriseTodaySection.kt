package ai.zhen.ui.home

import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

/**
 * Emits straight into the caller's layout with no wrapping container, and returns early for the
 * loading, missing-data and missing-profile cases, so nothing after those points is drawn then.
 */
@Composable
fun EnterpriseTodaySection(
    state: EnterpriseHomeState,
    onSelectEnterprise: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenMembers: (String) -> Unit,
    onDecision: (String, String) -> Unit,
    onProjectStatus: (String, String) -> Unit,
    onOpenProject: (String, String) -> Unit,
    onOpenCashflow: () -> Unit,
    onOpenLibrary: () -> Unit,
    onGenerateBrief: () -> Unit,
    generatingBrief: Boolean,
    onRetry: () -> Unit,
) {
    // Each of the five summary rows scrolls its matching section into view through one of these
    // requesters, which are attached to the section titles further down.
    val scope = rememberCoroutineScope()
    val reqDecisions = remember { BringIntoViewRequester() }
    // reqRisks and reqKpi are attached only when the risk and KPI sections are shown, unlike the
    // other three.
    val reqRisks = remember { BringIntoViewRequester() }
    val reqKpi = remember { BringIntoViewRequester() }
    val reqProjects = remember { BringIntoViewRequester() }
    val reqDeliv = remember { BringIntoViewRequester() }

    // Null when the selected id matches no membership; role is then null and every permission
    // below is false.
    val selMembership = state.enterprises.firstOrNull { it.enterprise.id == state.selectedEnterpriseId }
    val role = selMembership?.membership?.role
    // Roles are compared as exact strings, so any other value grants nothing.
    val canEditProfile = role == "owner" || role == "project_lead"
    val canManageMembers = role == "owner"
    val canDecide = role == "owner" || role == "reviewer"
    val canManageProjects = role == "owner" || role == "project_lead"

    // The selector chips and the profile and member buttons appear only when there is at least one
    // membership.
    if (state.enterprises.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            state.enterprises.forEach { membership ->
                val id = membership.enterprise.id
                val selected = id == state.selectedEnterpriseId
                val bg = if (selected) Zhen.pill else Color.Transparent
                val fg = if (selected) Zhen.ink else Zhen.ink3
                // Only the selected chip uses the profile's legal name, and only when it is
                // non-blank; otherwise the membership's enterprise name is shown.
                val displayName = if (selected) {
                    state.today?.profile?.legalName?.takeIf { it.isNotBlank() } ?: membership.enterprise.name
                } else {
                    membership.enterprise.name
                }
                Text(
                    displayName,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(bg)
                        .clickable { onSelectEnterprise(id) }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = fg,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        if (canEditProfile || canManageMembers) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                if (canEditProfile) {
                    // Does nothing when no enterprise is selected.
                    TextButton(onClick = { state.selectedEnterpriseId?.let(onOpenProfile) }) {
                        Text("完善档案")
                    }
                }
                if (canManageMembers) {
                    TextButton(onClick = { state.selectedEnterpriseId?.let(onOpenMembers) }) {
                        Text("成员")
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }

    when {
        // The spinner shows only on a first load. Once today is set, a reload keeps showing the
        // existing content, and the return stops the section here.
        state.loading && state.today == null -> {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Zhen.ink) }
            return
        }
        // Does not return, so when today is also present the older content still renders below
        // this error card.
        state.error != null -> {
            Column(
                Modifier
                    .fillMaxWidth()
                    .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("经营简报暂时无法加载", color = Zhen.ink, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(state.error, color = Zhen.ink3, fontSize = 12.sp)
                TextButton(onClick = onRetry) { Text("重试") }
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // With no data, nothing past the chips and the error card is drawn.
    val today = state.today ?: return

    // Without a profile, editors only see the prompt to create one.
    if (today.profile == null && canEditProfile) {
        Column(
            Modifier
                .fillMaxWidth()
                .zhenGlass(shape = Zhen.cardShape, color = Zhen.amberBg)
                .clickable { onOpenProfile(today.enterprise.id) }
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("先完善企业档案", fontSize = 16.sp, color = Zhen.ink, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "行业、主营业务、目标和痛点会决定后续诊断质量。未知项可以留空。",
                fontSize = 13.sp,
                color = Zhen.ink3,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text("去建档  ›", fontSize = 13.sp, color = Zhen.ink, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(20.dp))
        // Editors see only the prompt, with no decisions or projects. Non-editors fall through to
        // the full view, where profile is still null.
        return
    }

    val decisionCount = today.actionableDecisions.size
    val riskCount = today.risks.size
    val highRisk = today.risks.count { it.severity == "high" }
    val overdue = today.risks.count { it.kind == "overdue_plan" }
    // Projects with this exact title are left out of the counts, the summary row and the project
    // list.
    val visibleProjects = today.projects.filter { it.project.title != "历史项目" }
    // Plan counts are summed over visible projects. For example, plans of 3/5 and 1/4 give "计划
    // 4/9".
    val projDone = visibleProjects.sumOf { it.planCounts.done }
    val projTotal = visibleProjects.sumOf { it.planCounts.total }
    val kpi = today.kpiSummary

    Column(
        Modifier
            .fillMaxWidth()
            .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FiveQRow(
            q = "今日决策",
            value = if (decisionCount == 0) "无待办" else "$decisionCount 项",
            sub = if (decisionCount > 0) "待你批准" else null,
            flag = decisionCount > 0,
            onClick = { scope.launch { reqDecisions.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            q = "风险与机会",
            value = if (riskCount == 0) "暂无" else "$riskCount 项",
            sub = when {
                // Overdue takes precedence over high severity in the sub text, but either one sets
                // the flag.
                overdue > 0 -> "$overdue 逾期"
                highRisk > 0 -> "$highRisk 高"
                else -> null
            },
            flag = highRisk > 0 || overdue > 0,
            onClick = { scope.launch { reqRisks.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            q = "企业状态",
            value = if (kpi.tracked == 0) "未建指标" else "${kpi.tracked} 指标追踪",
            sub = today.cashflow?.runwayLabel?.takeIf { it.isNotBlank() }
                ?: if (kpi.onTrack > 0) "${kpi.onTrack} 向好" else null,
            flag = today.cashflow?.status == "warn" || today.cashflow?.status == "critical",
            onClick = { scope.launch { reqKpi.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            q = "重点项目",
            value = if (visibleProjects.isEmpty()) "未建项目" else "${visibleProjects.size} 个",
            sub = if (projTotal > 0) "计划 $projDone/$projTotal" else null,
            flag = false,
            onClick = { scope.launch { reqProjects.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            q = "交付与效果",
            value = if (today.latestDeliverables.isEmpty()) "暂无交付" else "${today.latestDeliverables.size} 版本",
            sub = null,
            flag = false,
            onClick = { scope.launch { reqDeliv.bringIntoView() } },
        )
    }
    Spacer(Modifier.height(24.dp))

    // CashflowHero returns Unit, so let yields a non-null value and run executes only when
    // cashflow is null.
    today.cashflow?.let { cf ->
        CashflowHero(cf, onClick = onOpenCashflow)
    } ?: run {
        // Fixed at 0 because no cashflow data exists in this branch.
        SectionTitle("现金流健康", count = 0)
        Column(
            Modifier
                .fillMaxWidth()
                .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
                .clickable(onClick = onOpenCashflow)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Column(Modifier.weight(1f)) {
                    Text("还没有现金流数据", fontSize = 15.sp, color = Zhen.ink, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("录入现金账户余额与收支，系统自动测算现金跑道。", fontSize = 13.sp, color = Zhen.ink3)
                }
                Text("›", fontSize = 16.sp, color = Zhen.ink3)
            }
        }
    }
    Spacer(Modifier.height(24.dp))

    SectionTitle("今天要决策", count = decisionCount, modifier = Modifier.bringIntoViewRequester(reqDecisions))
    if (decisionCount == 0) {
        HonestEmpty("当前没有待审批事项")
    } else {
        // At most 5 cards are shown, while the title shows the full count.
        today.actionableDecisions.take(5).forEach { decision ->
            DecisionCard(
                item = decision,
                acting = state.actingDecisionId == decision.id,
                canDecide = canDecide,
                onDecision = onDecision,
            )
            Spacer(Modifier.height(10.dp))
        }
    }

    if (today.risks.isNotEmpty()) {
        Spacer(Modifier.height(24.dp))
        SectionTitle("企业动态", count = riskCount, modifier = Modifier.bringIntoViewRequester(reqRisks))
        // At most 6 risks are listed, while the title shows the full risk count.
        today.risks.take(6).forEach { risk ->
            RiskRow(risk)
            Spacer(Modifier.height(8.dp))
        }
    }

    if (kpi.tracked > 0) {
        Spacer(Modifier.height(24.dp))
        KpiGlance(kpi, modifier = Modifier.bringIntoViewRequester(reqKpi))
    }

    Spacer(Modifier.height(24.dp))
    SectionTitle("重点项目", count = visibleProjects.size, modifier = Modifier.bringIntoViewRequester(reqProjects))
    if (visibleProjects.isEmpty()) {
        HonestEmpty("还没有建立重点项目")
    } else {
        // At most 5 projects are shown. The click passes the project's own enterpriseId rather
        // than the selected one.
        visibleProjects.take(5).forEach { item ->
            ProjectProgressCard(
                item = item,
                acting = state.actingProjectId == item.project.id,
                canManage = canManageProjects,
                onStatus = onProjectStatus,
                onClick = { onOpenProject(item.project.enterpriseId, item.project.id) },
            )
            Spacer(Modifier.height(10.dp))
        }
    }

    Spacer(Modifier.height(24.dp))
    SectionTitle("最新交付", count = today.latestDeliverables.size, modifier = Modifier.bringIntoViewRequester(reqDeliv))
    // The whole card opens the library; individual rows have no click of their own.
    Column(
        Modifier
            .fillMaxWidth()
            .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
            .clickable(onClick = onOpenLibrary)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (today.latestDeliverables.isEmpty()) {
            Text("暂无已登记交付版本", fontSize = 14.sp, color = Zhen.ink3)
        } else {
            // Only the first 3 deliverables are listed, and the spacer goes between rows only.
            today.latestDeliverables.take(3).forEachIndexed { idx, item ->
                if (idx > 0) Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, fontSize = 14.sp, color = Zhen.ink, fontWeight = FontWeight.Medium)
                        Text(
                            "v${item.version} · ${deliverableStatus(item.status)}",
                            fontSize = 12.sp,
                            color = Zhen.ink3,
                        )
                    }
                    Text("›", fontSize = 18.sp, color = Zhen.ink3)
                }
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    // Disabled while a brief is generating, so repeated taps cannot start another one.
    SecondaryButton(
        text = "生成经营简报",
        onClick = onGenerateBrief,
        modifier = Modifier.fillMaxWidth(),
        enabled = !generatingBrief,
        loading = generatingBrief,
        size = ZhenButtonSize.Medium,
    )
    Spacer(Modifier.height(10.dp))

    // The four counts sit spread across one row, each in its own color.
    val ev = today.evidenceSummary
    Row(
        Modifier
            .fillMaxWidth()
            .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        EvidenceMetric("已核验", ev.verified, Zhen.success)
        EvidenceMetric("待核验", ev.unverified, Zhen.amber)
        EvidenceMetric("缺材料", ev.missing, Zhen.danger)
        EvidenceMetric("已驳回", ev.rejected, Zhen.seal)
    }
}

@Composable
private fun SectionTitle(title: String, count: Int, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, fontSize = 15.sp, color = Zhen.ink, fontWeight = FontWeight.SemiBold)
        Text("$count", fontSize = 12.sp, color = Zhen.ink3, fontFamily = JetBrainsMono)
    }
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun HonestEmpty(text: String) {
    Text(
        text,
        fontSize = 13.sp,
        color = Zhen.ink4,
        fontFamily = JetBrainsMono,
        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
    )
}

@Composable
private fun FiveQRow(
    q: String,
    value: String,
    sub: String?,
    flag: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition. indication = null below means the row
    // shows no press ripple.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            q,
            modifier = Modifier.width(78.dp),
            fontSize = 12.sp,
            color = if (flag) Zhen.seal else Zhen.ink3,
            fontFamily = SerifCN,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Medium,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = if (flag) Zhen.seal else Zhen.ink,
            fontFamily = Inter,
            fontWeight = FontWeight.SemiBold,
        )
        // Omitted when null. The end padding keeps it clear of the arrow.
        if (sub != null) {
            Text(sub, fontSize = 10.sp, color = Zhen.ink4, fontFamily = JetBrainsMono, modifier = Modifier.padding(end = 8.dp))
        }
        Text("→", fontSize = 14.sp, color = Zhen.ink4, fontFamily = Inter)
    }
}

@Composable
private fun EvidenceMetric(label: String, value: Int, color: androidx.compose.ui.graphics.Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontSize = 15.sp, color = color, fontWeight = FontWeight.SemiBold)
        Text(label, fontSize = 10.sp, color = Zhen.ink4, fontFamily = SerifCN)
    }
}
