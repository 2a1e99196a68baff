/*
 * Builds the enterprise home "today" view in Jetpack Compose from an EnterpriseHomeState, covering
 * an enterprise switcher, role-gated profile and member links, loading and error cards, a five-row
 * summary, and detail sections for cash flow, decisions, risks, KPIs, projects, deliverables and
 * evidence. Data flows one way: the section only reads state and reports taps through the callback
 * lambdas it receives, such as selecting an enterprise, acting on a decision, changing a project
 * status, opening screens, retrying and generating a brief. Its own state is limited to a
 * coroutine scope and five BringIntoViewRequesters, which link each summary row to its section
 * title. The membership role of the selected enterprise decides which controls appear, and small
 * lookup functions at the end turn status strings into labels and allowed project transitions.
 */
package ai.zhen.ui.home

import ai.zhen.domain.model.CashRunwaySnapshot
import ai.zhen.domain.model.EnterpriseDecisionDto
import ai.zhen.domain.model.EnterpriseKpiSummaryDto
import ai.zhen.domain.model.EnterpriseMembershipDto
import ai.zhen.domain.model.EnterpriseProjectProgressDto
import ai.zhen.domain.model.EnterpriseRiskSignalDto
import ai.zhen.domain.model.EnterpriseTodayDto
import ai.zhen.ui.common.DestructiveButton
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.ZhenTextButton
import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Inter
import ai.zhen.ui.theme.JetBrainsMono
import ai.zhen.ui.theme.SerifCN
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
import androidx.compose.material3.LinearProgressIndicator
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits its pieces as siblings with no wrapping container, so the caller's layout stacks them.
 * Early returns stop the emission at the loading spinner, at a missing today payload, and at the
 * create-profile prompt.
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
    // bringIntoView is a suspend function, so the summary rows' click handlers launch it in this
    // composition-scoped coroutine scope.
    val scope = rememberCoroutineScope()
    // Each requester is remembered so that the same instance survives recomposition. The summary
    // row's click and the section title's modifier must share one instance for the scroll to reach
    // its target. The risks and KPI requesters are attached only when those sections render.
    val reqDecisions = remember { BringIntoViewRequester() }
    val reqRisks = remember { BringIntoViewRequester() }
    val reqKpi = remember { BringIntoViewRequester() }
    val reqProjects = remember { BringIntoViewRequester() }
    val reqDeliv = remember { BringIntoViewRequester() }

    // This is null when no enterprise is selected or the selected id matches no membership; role
    // is then null and all four permission flags below are false.
    val selMembership = state.enterprises.firstOrNull { it.enterprise.id == state.selectedEnterpriseId }
    val role = selMembership?.membership?.role
    // Permissions by role are as follows. An "owner" gets all four. A "project_lead" can edit the
    // profile and manage projects. A "reviewer" can only decide. Any other role, or none, gets no
    // permissions.
    val canEditProfile = role == "owner" || role == "project_lead"
    val canManageMembers = role == "owner"
    val canDecide = role == "owner" || role == "reviewer"
    val canManageProjects = role == "owner" || role == "project_lead"

    // The switcher and the link row appear only when the user belongs to at least one enterprise.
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
                // Only the selected pill prefers the loaded profile's legal name, and only if it
                // is not blank. For example, with a legalName of "   " it falls back to
                // enterprise.name. Other pills always show enterprise.name, because the today
                // payload belongs to the selected enterprise only.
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
        // The link row is skipped entirely when neither link applies, so no empty row or spacer is
        // left behind.
        if (canEditProfile || canManageMembers) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                if (canEditProfile) {
                    // If selectedEnterpriseId is null, the tap does nothing.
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
        // The spinner replaces the section only on a first load. When loading again with an
        // earlier today payload, the old content stays on screen. This branch is checked before
        // the error branch, so the spinner wins while both apply.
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
        // The error card does not return. If an earlier today payload exists, the full dashboard
        // still renders below the card.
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

    // Without a today payload, nothing after the switcher, spinner or error card is drawn.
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
        // Returning here hides every card below for editors. Viewers without canEditProfile skip
        // this branch and see the dashboard even when no profile exists.
        return
    }

    val decisionCount = today.actionableDecisions.size
    val riskCount = today.risks.size
    // A single risk can count toward both highRisk and overdue if its severity is "high" and its
    // kind is "overdue_plan".
    val highRisk = today.risks.count { it.severity == "high" }
    val overdue = today.risks.count { it.kind == "overdue_plan" }
    // Projects whose title is exactly this string are dropped. The summary row, the section count
    // and the project list all use visibleProjects, so their numbers agree.
    val visibleProjects = today.projects.filter { it.project.title != "历史项目" }
    // Plan counts are summed across the visible projects. For example, projects at 3 of 5 and 1 of
    // 4 give "计划 4/9" in the summary row.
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
        // Each of the five rows scrolls its section title into view when tapped, through the
        // requester it shares with that title.
        FiveQRow(
            label = "今日决策",
            value = if (decisionCount == 0) "无待办" else "$decisionCount 项",
            sub = if (decisionCount > 0) "待你批准" else null,
            flag = decisionCount > 0,
            onClick = { scope.launch { reqDecisions.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            label = "风险与机会",
            value = if (riskCount == 0) "暂无" else "$riskCount 项",
            sub = when {
                overdue > 0 -> "$overdue 逾期"
                highRisk > 0 -> "$highRisk 高"
                else -> null
            },
            flag = highRisk > 0 || overdue > 0,
            onClick = { scope.launch { reqRisks.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            label = "企业状态",
            value = if (kpi.tracked == 0) "未建指标" else "${kpi.tracked} 指标追踪",
            sub = today.cashflow?.runwayLabel?.takeIf { it.isNotBlank() }
                ?: if (kpi.onTrack > 0) "${kpi.onTrack} 向好" else null,
            flag = today.cashflow?.status == "warn" || today.cashflow?.status == "critical",
            onClick = { scope.launch { reqKpi.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        // The project and deliverable rows are never flagged, so they always use the normal
        // colours.
        FiveQRow(
            label = "重点项目",
            value = if (visibleProjects.isEmpty()) "未建项目" else "${visibleProjects.size} 个",
            sub = if (projTotal > 0) "计划 $projDone/$projTotal" else null,
            flag = false,
            onClick = { scope.launch { reqProjects.bringIntoView() } },
        )
        HairlineDivider(inset = 16)
        FiveQRow(
            label = "交付与效果",
            value = if (today.latestDeliverables.isEmpty()) "暂无交付" else "${today.latestDeliverables.size} 版本",
            sub = null,
            flag = false,
            onClick = { scope.launch { reqDeliv.bringIntoView() } },
        )
    }
    Spacer(Modifier.height(24.dp))

    // The run block draws a placeholder card under the same title when no cash flow snapshot
    // exists. Tapping either version calls onOpenCashflow.
    today.cashflow?.let { cf ->
        CashflowHero(cf, onClick = onOpenCashflow)
    } ?: run {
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

    // The decisions section always renders. Its title count is the full number of actionable
    // decisions, even though at most five cards are shown.
    SectionTitle("今天要决策", count = decisionCount, modifier = Modifier.bringIntoViewRequester(reqDecisions))
    if (decisionCount == 0) {
        HonestEmpty("当前没有待审批事项")
    } else {
        // A card is marked as acting only when its id equals actingDecisionId, so buttons on other
        // cards stay enabled during a pending action.
        today.actionableDecisions.take(5).forEach { decision ->
            DecisionCard(
                decision = decision,
                acting = state.actingDecisionId == decision.id,
                canAct = canDecide,
                onAction = onDecision,
            )
            Spacer(Modifier.height(10.dp))
        }
    }

    // The risk section is omitted when the list is empty. Otherwise it shows at most six rows,
    // while the title shows the full count.
    if (today.risks.isNotEmpty()) {
        Spacer(Modifier.height(24.dp))
        SectionTitle("企业动态", count = riskCount, modifier = Modifier.bringIntoViewRequester(reqRisks))
        today.risks.take(6).forEach { risk ->
            RiskRow(risk)
            Spacer(Modifier.height(8.dp))
        }
    }

    // The KPI glance appears only when at least one KPI is tracked.
    if (kpi.tracked > 0) {
        Spacer(Modifier.height(24.dp))
        KpiGlance(kpi, modifier = Modifier.bringIntoViewRequester(reqKpi))
    }

    Spacer(Modifier.height(24.dp))
    SectionTitle("重点项目", count = visibleProjects.size, modifier = Modifier.bringIntoViewRequester(reqProjects))
    if (visibleProjects.isEmpty()) {
        HonestEmpty("还没有建立重点项目")
    } else {
        visibleProjects.take(5).forEach { item ->
            ProjectProgressCard(
                progress = item,
                acting = state.actingProjectId == item.project.id,
                canManage = canManageProjects,
                onStatus = onProjectStatus,
                onOpen = { onOpenProject(item.project.enterpriseId, item.project.id) },
            )
            Spacer(Modifier.height(10.dp))
        }
    }

    Spacer(Modifier.height(24.dp))
    SectionTitle("最新交付", count = today.latestDeliverables.size, modifier = Modifier.bringIntoViewRequester(reqDeliv))
    // The whole card opens the library, including when it is empty. Items have no click handlers
    // of their own.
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
            // At most three deliverables are listed, with a spacer placed only between items and
            // not before the first one.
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
    // While a brief is being generated, the button is disabled and shows its loading state, so
    // repeated taps cannot start another request.
    SecondaryButton(
        label = "生成经营简报",
        onClick = onGenerateBrief,
        modifier = Modifier.fillMaxWidth(),
        enabled = !generatingBrief,
        loading = generatingBrief,
        size = ZhenButtonSize.Medium,
    )
    Spacer(Modifier.height(10.dp))

    // The four evidence counts come straight from the payload's evidence summary, and each count
    // has its own status colour.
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

/**
 * The modifier goes on the title row, so a bringIntoViewRequester passed in scrolls to the heading
 * rather than to the content below it. The count shows whatever number is passed, not the number
 * of items rendered, and a 10dp gap always follows the row.
 */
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

/**
 * A muted placeholder line used where a section has nothing to list, with extra bottom padding in
 * place of the missing cards.
 */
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

/**
 * A summary row with a fixed 78dp label width, so the values line up across all five rows. The
 * click uses a remembered interaction source and passes null for indication, which turns off the
 * ripple. When flag is set, both the label and the value switch to the seal colour.
 */
@Composable
private fun FiveQRow(
    label: String,
    value: String,
    sub: String?,
    flag: Boolean,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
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
        // The subtitle is optional. When it is null, the value's weight takes up the freed space
        // before the arrow.
        if (sub != null) {
            Text(sub, fontSize = 10.sp, color = Zhen.ink4, fontFamily = JetBrainsMono, modifier = Modifier.padding(end = 8.dp))
        }
        Text("→", fontSize = 14.sp, color = Zhen.ink4, fontFamily = Inter)
    }
}

/**
 * A coloured number stacked above a small label. KpiGlance reuses it for its four KPI counts.
 */
@Composable
private fun EvidenceMetric(label: String, value: Int, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontSize = 15.sp, color = color, fontWeight = FontWeight.SemiBold)
        Text(label, fontSize = 10.sp, color = Zhen.ink4, fontFamily = SerifCN)
    }
}

// Click handlers for the enterprise today section, which move focus to a card or open a profile
// or project. Nothing calls these helpers: the section makes its clicks inline.

private fun selectEnterpriseMembership(
    onSelectEnterprise: (String) -> Unit,
    membership: EnterpriseMembershipDto,
) {
    onSelectEnterprise(membership.enterprise.id)
}

private fun openEnterpriseProfile(onOpenProfile: (String) -> Unit, today: EnterpriseTodayDto) {
    onOpenProfile(today.enterprise.id)
}

private fun launchDecisionsScroll(scope: CoroutineScope, reqDecisions: BringIntoViewRequester) {
    scope.launch { reqDecisions.bringIntoView() }
}

private fun launchRisksScroll(scope: CoroutineScope, reqRisks: BringIntoViewRequester) {
    scope.launch { reqRisks.bringIntoView() }
}

private fun launchKpiScroll(scope: CoroutineScope, reqKpi: BringIntoViewRequester) {
    scope.launch { reqKpi.bringIntoView() }
}

private fun launchProjectsScroll(scope: CoroutineScope, reqProjects: BringIntoViewRequester) {
    scope.launch { reqProjects.bringIntoView() }
}

private fun launchDeliverablesScroll(scope: CoroutineScope, reqDeliv: BringIntoViewRequester) {
    scope.launch { reqDeliv.bringIntoView() }
}

private fun openProjectFromProgress(
    onOpenProject: (String, String) -> Unit,
    progress: EnterpriseProjectProgressDto,
) {
    onOpenProject(progress.project.id, progress.project.title)
}

/**
 * Card for a single decision: title, question, impact, recommendation, expected returns, risks and
 * evidence state, plus the action buttons when the viewer may act.
 */
@Composable
private fun DecisionCard(
    decision: EnterpriseDecisionDto,
    acting: Boolean,
    canAct: Boolean,
    onAction: (decisionId: String, action: String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .padding(16.dp),
    ) {
        Text(decision.title, color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(decision.question, color = Zhen.ink, fontSize = 14.sp)
        // The impact line appears only when impact is neither null nor blank.
        decision.impact?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            Text("影响：$it", color = Zhen.ink2, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text("建议：${decision.recommendation}", color = Zhen.ink3, fontSize = 13.sp)

        // Investment and expected return are both optional, and blank values are dropped. For
        // example, an investment of "50万" with a blank return gives just "投入 50万". The line is
        // skipped when neither value is present.
        val roi = listOfNotNull(
            decision.investment?.takeIf { it.isNotBlank() }?.let { "投入 $it" },
            decision.expectedReturn?.takeIf { it.isNotBlank() }?.let { "预期 $it" },
        )
        if (roi.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(roi.joinToString("  ·  "), color = Zhen.ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }

        // Only the first risk is shown, with the total appended when there are more. For example,
        // ["供应链", "汇率", "人员"] shows "风险：供应链 等 3 项". If the first entry is blank, no risk line is
        // shown even when later entries exist.
        decision.risks.firstOrNull()?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            val more = if (decision.risks.size > 1) " 等 ${decision.risks.size} 项" else ""
            Text("风险：$it$more", color = Zhen.amber, fontSize = 12.sp)
        }

        // A decision with no bound evidence ids gets an amber notice.
        if (decision.evidenceIds.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("尚无已绑定证据", color = Zhen.amber, fontSize = 12.sp)
        }

        // Each button sends the decision id with a fixed action string: "request_materials",
        // "reject" or "approve". All three are disabled while that decision's action is pending.
        // Users who cannot act see only the waiting notice.
        if (canAct) {
            Spacer(Modifier.height(12.dp))
            HairlineDivider()
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ZhenTextButton(
                    label = "补材料",
                    onClick = { onAction(decision.id, "request_materials") },
                    enabled = !acting,
                )
                Spacer(Modifier.weight(1f))
                DestructiveButton(
                    label = "驳回",
                    onClick = { onAction(decision.id, "reject") },
                    enabled = !acting,
                )
                Spacer(Modifier.width(8.dp))
                PrimaryButton(
                    label = "批准",
                    onClick = { onAction(decision.id, "approve") },
                    enabled = !acting,
                    size = ZhenButtonSize.Small,
                )
            }
        } else {
            Spacer(Modifier.height(8.dp))
            Text("等待企业 owner 或复核人处理", color = Zhen.ink3, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ProjectProgressCard(
    progress: EnterpriseProjectProgressDto,
    acting: Boolean,
    canManage: Boolean,
    onStatus: (String, String) -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
            .clickable(onClick = onOpen)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                progress.project.title,
                modifier = Modifier.weight(1f),
                color = Zhen.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(projectStatus(progress.project.status), color = Zhen.ink3, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text("›", color = Zhen.ink3, fontSize = 16.sp)
        }
        Spacer(Modifier.height(10.dp))
        // A null percent means there is no plan or step data, so the text replaces the progress
        // bar.
        val percent = progress.progressPercent
        if (percent == null) {
            Text("尚未建立执行计划或步骤", color = Zhen.ink3, fontSize = 12.sp)
        } else {
            // The percent is on a 0–100 scale, so 40 draws the bar at 0.4.
            LinearProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(99.dp)),
                color = Zhen.ink,
                trackColor = Zhen.pill,
            )
            Spacer(Modifier.height(7.dp))
            // The caption uses explicit step counts when any steps exist, and plan item counts
            // otherwise. For example, 2 of 5 steps at 40% reads "明确步骤完成 40% · 2/5".
            Text(
                if (progress.stepCounts.total > 0) {
                    "明确步骤完成 $percent% · ${progress.stepCounts.completed}/${progress.stepCounts.total}"
                } else {
                    "计划完成 $percent% · ${progress.planCounts.done}/${progress.planCounts.total} 项"
                },
                color = Zhen.ink3,
                fontSize = 12.sp,
            )
        }
        // Blocked steps get a red warning whether or not a progress bar is shown.
        if (progress.stepCounts.blocked > 0) {
            Spacer(Modifier.height(5.dp))
            Text(
                "${progress.stepCounts.blocked} 个步骤受阻",
                color = Zhen.danger,
                fontSize = 12.sp,
            )
        }
        // Managers get one button for each transition that projectActions allows from the current
        // status. Each button sends the project id and the target status. All of them are disabled
        // while that project is acting, and the archive action is drawn dimmer.
        if (canManage) {
            Spacer(Modifier.height(7.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                projectActions(progress.project.status).forEach { (status, label) ->
                    TextButton(
                        onClick = { onStatus(progress.project.id, status) },
                        enabled = !acting,
                    ) {
                        Text(
                            label,
                            color = if (status == "archived") Zhen.ink3 else Zhen.ink,
                        )
                    }
                }
            }
        }
    }
}

// Enterprise today section: the status report helper and the KPI glance card.
private fun reportStatus(
    onStatus: (String, String) -> Unit,
    progress: EnterpriseProjectProgressDto,
    status: String,
) = onStatus(progress.project.id, status)

/**
 * The modifier carrying the KPI requester goes to the section title. The tracked count appears
 * both in that title and as the fourth metric.
 */
@Composable
private fun KpiGlance(
    summary: EnterpriseKpiSummaryDto,
    modifier: Modifier = Modifier,
) {
    SectionTitle("关键指标", summary.tracked, modifier)
    Row(
        modifier = Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        EvidenceMetric("向好", summary.onTrack, Zhen.success)
        EvidenceMetric("落后", summary.offTrack, Zhen.danger)
        EvidenceMetric("待录入", summary.noReading, Zhen.ink3)
        EvidenceMetric("追踪中", summary.tracked, Zhen.ink)
    }
}

// Cash-flow hero card: the runway figure, its status pill,
// and the balance and burn figures beneath it.
@Composable
private fun CashflowHero(
    cash: CashRunwaySnapshot,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Unknown cash statuses fall back to the most muted ink, matching the "待录入" label that
    // cashStatusLabel gives them.
    val tone = when (cash.status) {
        "critical" -> Zhen.danger
        "warn" -> Zhen.amber
        "healthy" -> Zhen.success
        "watch" -> Zhen.ink2
        else -> Zhen.ink3
    }
    // Metrics are looked up by key, and the first match is used. A blank display string counts as
    // missing, so that figure is not drawn.
    val cashBalance = cash.metrics.firstOrNull { it.key == "cash_balance" }?.display?.ifBlank { null }
    val netBurn = cash.metrics.firstOrNull { it.key == "net_burn" }?.display?.ifBlank { null }
    // The section count here is the number of cash accounts, not a number of items in the card.
    SectionTitle("现金流健康", count = cash.accountCount, modifier = modifier)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zhenGlass(Zhen.cardShape, color = Zhen.glassStrong)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // 大数字：现金跑道 N 个月
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("现金跑道", color = Zhen.ink3, fontSize = 12.sp)
                Spacer(modifier = Modifier.height(4.dp))
                // A blank runway label shows an em dash instead of leaving the large figure empty.
                Text(
                    text = cash.runwayLabel.ifBlank { null } ?: "—",
                    color = tone,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The status pill gets the danger background only for "critical". Every other status
            // uses the neutral pill colour, tinted by its tone.
            Text(
                text = cashStatusLabel(cash.status),
                color = tone,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (cash.status == "critical") Zhen.dangerBg else Zhen.pill)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        // The divider and the stats row appear only when at least one of the two figures is
        // present. A figure that is missing is left out without a gap.
        if (cashBalance != null || netBurn != null) {
            Spacer(modifier = Modifier.height(14.dp))
            HairlineDivider()
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                if (cashBalance != null) CashStat(label = "现金余额", display = cashBalance, color = Zhen.ink)
                if (netBurn != null) CashStat(label = "月均净流出", display = netBurn, color = Zhen.ink2)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "现金记账 · 手动录入收支/应收应付",
                color = Zhen.ink3, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text("›", color = Zhen.ink3, fontSize = 16.sp)
        }
    }
}

/**
 * A figure stacked above its label in the cash flow hero, with the figure in the colour given.
 */
@Composable
private fun CashStat(label: String, display: String, color: Color) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(display, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Zhen.ink3, fontSize = 11.sp)
    }
}

@Composable
private fun RiskRow(risk: EnterpriseRiskSignalDto) {
    // Only "high" and "warn" get accent colours. Any other severity uses the muted ink.
    val accent = when (risk.severity) {
        "high" -> Zhen.danger
        "warn" -> Zhen.amber
        else -> Zhen.ink3
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thin coloured bar on the left shows the severity at a glance.
        Box(Modifier.width(3.dp).height(30.dp).clip(RoundedCornerShape(2.dp)).background(accent))
        Spacer(Modifier.width(10.dp))
        // Weight makes the text take the width left after the 3dp bar and 10dp gap, so long titles
        // wrap rather than overflow.
        Column(modifier = Modifier.weight(1f)) {
            Text(risk.title, color = Zhen.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            Text(risk.detail, color = Zhen.ink3, fontSize = 12.sp)
        }
    }
}

// The status-to-label and action lookups used by the enterprise home cards.

private fun projectStatus(status: String): String = when (status) {
  "active" -> "进行中"
  "blocked" -> "受阻"
  "completed" -> "已完成"
  "archived" -> "已归档"
  else -> "规划中"
}

/**
 * Internal rather than private, so other code in the module can share the same cash status labels.
 * Unknown statuses read as awaiting entry.
 */
internal fun cashStatusLabel(status: String): String = when (status) {
  "healthy" -> "健康"
  "watch" -> "关注"
  "warn" -> "预警"
  "critical" -> "危险"
  else -> "待录入"
}

/**
 * Any status other than the three listed, including an unknown one, is shown as a draft.
 */
private fun deliverableStatus(status: String): String = when (status) {
  "approved" -> "已批准"
  "review" -> "待审阅"
  "superseded" -> "已替代"
  else -> "草稿"
}

/**
 * The allowed transitions, as pairs of target status and button label. For example, "active"
 * offers blocked, completed and archived, while "archived" can only go back to planning. An
 * unknown status returns an empty list, so no buttons are drawn.
 */
private fun projectActions(status: String): List<Pair<String, String>> = when (status) {
  "planning" -> listOf("active" to "启动", "archived" to "归档")
  "active" -> listOf("blocked" to "标记受阻", "completed" to "完成", "archived" to "归档")
  "blocked" -> listOf("active" to "恢复", "archived" to "归档")
  "completed" -> listOf("active" to "重新开启", "archived" to "归档")
  "archived" -> listOf("planning" to "恢复规划")
  else -> emptyList()
}
