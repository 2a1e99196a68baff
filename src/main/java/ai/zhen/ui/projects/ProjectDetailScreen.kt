/*
 * Shows one project's details from the view model's state flow as a single scrolling list. It
 * starts with a progress line, then has sections for plan items, KPIs, deliverables, and pending
 * and resolved decisions, each with a count header and an empty placeholder. Plan and KPI cards
 * keep their own draft input and call the view model to change a status, owner, due date or
 * current KPI value. Every write control waits while a write is running. ISO instants are shown
 * and edited as local calendar days.
 */
package ai.zhen.ui.projects

import ai.zhen.domain.model.EnterpriseDecisionDto
import ai.zhen.domain.model.EnterpriseKpiDto
import ai.zhen.domain.model.EnterpriseKpiReadingDto
import ai.zhen.domain.model.EnterprisePlanItemDto
import ai.zhen.ui.common.ChoiceChips
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.LoadedList
import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pairs of status code and chip label for the plan status chips; the list order is the chip order.
 */
private val PLAN_STATUS = listOf("todo" to "待开始", "in_progress" to "进行中", "done" to "已完成", "blocked" to "受阻")

/**
 * Labels for decision status codes; a code not listed here is shown as its raw text.
 */
private val DECISION_STATUS = mapOf("pending" to "待决策", "needs_material" to "待补材料", "approved" to "已批准", "rejected" to "已驳回")

// 数值去掉多余的 .0。
private fun num(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

// ISO 时刻 → 本地日期（yyyy-MM-dd）；解析不了时原样截取。
private fun dateOf(iso: String?): String =
    iso?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() }.getOrDefault(it.take(10)) }.orEmpty()

// 本地日期 → 当天零点的 ISO 时刻；不是日期时为 null。
private fun isoOf(date: String): String? =
    runCatching { LocalDate.parse(date.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant().toString() }.getOrNull()

// 项目详情：执行计划（状态/负责人/截止日）、指标（读数与录入）、交付物、决策。
@Composable
fun ProjectDetailScreen(viewModel: ProjectDetailViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Writes are dropped by the view model while one runs, so every write control waits too.
    val idle = state.busyItemId == null
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text(state.title.ifBlank { "项目详情" }, Modifier.weight(1f), color = Zhen.ink, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            CircleIconButton(Icons.Filled.Refresh, "刷新", onClick = viewModel::load, size = 36)
        }
        // Only progress, plan items or KPIs count as data here; deliverables and decisions alone
        // leave hasData false.
        val hasData = state.progress != null || state.plan.isNotEmpty() || state.kpis.isNotEmpty()
        LoadedList(state.loading, state.error, hasData, onRetry = viewModel::load) {
            // The progress line appears only when progressPercent is non-null.
            state.progress?.progressPercent?.let { p ->
                item { Text("计划完成 $p% · ${state.progress?.planCounts?.done}/${state.progress?.planCounts?.total} 项", color = Zhen.ink3, fontSize = 13.sp) }
            }
            section("执行计划", state.plan.size, "还没有执行计划")
            // Items are keyed by id so each card's remembered draft text stays with its item when
            // the list reorders or reloads.
            items(state.plan, key = { it.id }) { PlanCard(it, idle, viewModel) }
            section("指标", state.kpis.size, "还没有跟踪的指标")
            // A KPI with no entry in kpiReadings gets an empty list, which hides its readings
            // line.
            items(state.kpis, key = { it.id }) { k ->
                KpiCard(k, state.kpiReadings[k.id].orEmpty(), idle) { viewModel.setKpiCurrent(k.id, it) }
            }
            section("交付物", state.deliverables.size, "暂无已登记交付版本")
            items(state.deliverables, key = { it.id }) { d ->
                Card {
                    Text(d.name, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text("v${d.version} · ${d.status} · ${dateOf(d.createdAt)}", color = Zhen.ink3, fontSize = 12.sp)
                }
            }
            section("待决策", state.pendingDecisions.size, "当前没有待决策事项")
            items(state.pendingDecisions, key = { it.id }) { DecisionCard(it) }
            section("已决策", state.resolvedDecisions.size, "还没有已决策事项")
            items(state.resolvedDecisions, key = { it.id }) { DecisionCard(it) }
        }
    }
}

/**
 * Adds a header item with the title and count, plus a placeholder item when the count is zero; the
 * caller adds the rows themselves.
 */
private fun LazyListScope.section(title: String, count: Int, empty: String) {
    item {
        Text("$title · $count", Modifier.padding(top = 12.dp), color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    if (count == 0) item { Text(empty, color = Zhen.ink3, fontSize = 13.sp) }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    content = content,
)

// 单行输入 + 提交按钮；按钮只在 [canSend] 时可点。
@Composable
private fun FieldRow(label: String, value: String, onChange: (String) -> Unit, action: String, canSend: Boolean, number: Boolean = false, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = value, onValueChange = onChange, modifier = Modifier.weight(1f), label = { Text(label) },
            singleLine = true, shape = Zhen.cardShape,
            keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        )
        // Only the button is gated by canSend; the text field stays editable while a write runs.
        SecondaryButton(action, onSend, enabled = canSend, size = ZhenButtonSize.Small)
    }
}

@Composable
private fun PlanCard(item: EnterprisePlanItemDto, idle: Boolean, viewModel: ProjectDetailViewModel) {
    // The drafts are keyed on the saved values, so when the item's owner or due date changes, the
    // field resets to the new value and unsaved edits are dropped.
    var owner by remember(item.owner) { mutableStateOf(item.owner.orEmpty()) }
    var due by remember(item.dueAt) { mutableStateOf(dateOf(item.dueAt)) }
    Card {
        Text(item.title, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(listOfNotNull(item.horizon, item.successCriteria).joinToString(" · "), color = Zhen.ink3, fontSize = 12.sp)
        ChoiceChips(PLAN_STATUS, item.status, idle) { viewModel.setPlanStatus(item.id, it) }
        // Assign is enabled only when the trimmed draft differs from the saved owner, with a
        // missing owner compared as empty.
        FieldRow("负责人", owner, { owner = it }, "指派", idle && owner.trim() != item.owner.orEmpty()) {
            viewModel.setPlanOwner(item.id, owner)
        }
        // Reschedule needs text that differs from the shown date and parses as yyyy-MM-dd; the
        // date is sent as an ISO instant for midnight of that day in the device's zone.
        FieldRow("截止日（年-月-日）", due, { due = it }, "改期", idle && due != dateOf(item.dueAt) && isoOf(due) != null) {
            isoOf(due)?.let { viewModel.setPlanDue(item.id, it) }
        }
    }
}

@Composable
private fun KpiCard(kpi: EnterpriseKpiDto, readings: List<EnterpriseKpiReadingDto>, idle: Boolean, onSet: (Double) -> Unit) {
    // The entry field starts empty and clears again whenever the KPI's current value changes.
    var value by remember(kpi.current) { mutableStateOf("") }
    val u = kpi.unit
    Card {
        Text(kpi.name, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // num drops a zero fraction, so 3.0 shows as 3 and 2.5 stays 2.5; a missing current value
        // or target shows a placeholder, while the baseline is always shown.
        Text(
            "当前 ${kpi.current?.let { num(it) + u } ?: "未录入"} · 基线 ${num(kpi.baseline)}$u · 目标 ${kpi.target?.let { num(it) + u } ?: "未设"}",
            color = Zhen.ink2, fontSize = 13.sp,
        )
        if (readings.isNotEmpty()) {
            // At most the first six readings are listed, in the order the list holds them.
            Text("读数：" + readings.take(6).joinToString("，") { "${num(it.value)}$u（${dateOf(it.recordedAt)}）" }, color = Zhen.ink3, fontSize = 12.sp)
        }
        // Input is trimmed and must parse as a Double, so "12.5" enables the button while "" or
        // "abc" does not.
        FieldRow("当前值", value, { value = it }, "录入", idle && value.trim().toDoubleOrNull() != null, number = true) {
            value.trim().toDoubleOrNull()?.let(onSet)
        }
    }
}

@Composable
private fun DecisionCard(d: EnterpriseDecisionDto) = Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(d.title, Modifier.weight(1f), color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(DECISION_STATUS[d.status] ?: d.status, color = Zhen.ink3, fontSize = 12.sp)
    }
    Text(d.question, color = Zhen.ink2, fontSize = 13.sp)
    Text("建议：${d.recommendation}", color = Zhen.ink3, fontSize = 12.sp)
    // A blank resolution note is hidden, like a missing one.
    d.resolutionNote?.takeIf { it.isNotBlank() }?.let { Text("处理意见：$it", color = Zhen.ink3, fontSize = 12.sp) }
    // The decision date line appears only when decidedAt is set; the decider is appended after a
    // dot when present.
    d.decidedAt?.let { Text("决定于 ${dateOf(it)}${d.decidedBy?.let { b -> " · $b" }.orEmpty()}", color = Zhen.ink3, fontSize = 12.sp) }
}
