/*
 * Shows the user's schedule rules from AutomationsViewModel, plus a form to add one. The screen
 * collects the view model's ui state and keeps a single local flag, showForm. The top-bar plus
 * button and the empty state's button set it, and the form's cancel clears it. Each rule card
 * either runs the rule at once through triggerNow, passing onOpenThread along, or deletes it by
 * id. The form hands name, prompt, preset, hour, minute and weekday to create. Preset and weekday
 * labels come from the two lookup tables at the top.
 */
package ai.zhen.ui.automations

import ai.zhen.data.remote.AutomationRuleDto
import ai.zhen.domain.SchedulePreset
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.DestructiveButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.InlineErrorRow
import ai.zhen.ui.common.PillButton
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.ZhenEmptyState
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.deliverable.fileTime
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.DayOfWeek

/**
 * Label for each preset, read with getValue both in the form and on the cards. Every
 * SchedulePreset entry therefore needs a key here, or getValue throws NoSuchElementException.
 */
private val PRESET_LABELS = mapOf(SchedulePreset.HOURLY to "每小时", SchedulePreset.DAILY to "每天", SchedulePreset.WEEKLY to "每周")
/**
 * Weekday labels indexed by DayOfWeek.ordinal, Monday first: MONDAY (ordinal 0) reads the first
 * entry and SUNDAY (ordinal 6) the last, so this order must match.
 */
private val WEEKDAY_LABELS = listOf("一", "二", "三", "四", "五", "六", "日")

// 定时任务：规则列表（立即运行 / 删除）+ 新建表单。
@Composable
fun AutomationsScreen(viewModel: AutomationsViewModel, onBack: () -> Unit, onOpenThread: (String, String) -> Unit) {
    val state by viewModel.ui.collectAsStateWithLifecycle()
    // Kept in the composition, not in the view model. It decides whether the form is shown,
    // whether the add button appears and whether the empty state may show.
    var showForm by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("定时任务", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            if (!showForm) CircleIconButton(Icons.Filled.Add, "新建任务", { showForm = true }, size = 36)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error row comes before the form and the list, so it stays visible at the top
            // while creating.
            state.error?.let { item { InlineErrorRow(it) } }
            if (showForm) item { CreateForm(state.creating, viewModel) { showForm = false } }
            when {
                // The spinner replaces the list only while loading with no rules yet; a reload
                // over existing rules keeps the cards on screen.
                state.loading && state.rules.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Zhen.ink) }
                }
                // With the form open and no rules, the else branch runs with an empty list, so the
                // form shows alone instead of the empty state.
                state.rules.isEmpty() && !showForm -> item {
                    ZhenEmptyState(
                        icon = Icons.Filled.Alarm, title = "还没有定时任务",
                        body = "让助手每小时、每天或每周按时执行一条指令，结果写进对应的对话。",
                        ctaLabel = "新建任务", onCta = { showForm = true }, fillAvailable = false,
                    )
                }
                else -> items(state.rules, key = { it.id }) { rule ->
                    RuleCard(rule, onRun = { viewModel.triggerNow(rule.id, rule.name, onOpenThread) }, onDelete = { viewModel.delete(rule.id) })
                }
            }
        }
    }
}

// 新建表单：名称、指令、频率、时间（每周另选星期）。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateForm(busy: Boolean, viewModel: AutomationsViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var prompt by remember { mutableStateOf("") }
    // Starts as daily on Monday. The weekday is kept even when the preset is not weekly and is
    // passed to create either way.
    var preset by remember { mutableStateOf(SchedulePreset.DAILY) }
    var weekday by remember { mutableStateOf(DayOfWeek.MONDAY) }
    // 24-hour input starting at 9:00. For the hourly preset the hour is still read and passed to
    // create.
    val time = rememberTimePickerState(initialHour = 9, initialMinute = 0, is24Hour = true)
    Column(
        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("新建定时任务", color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("任务名称") }, singleLine = true, shape = Zhen.cardShape)
        OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text("执行的指令") }, minLines = 2, shape = Zhen.cardShape)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SchedulePreset.entries.forEach { p -> PillButton(PRESET_LABELS.getValue(p), preset == p, { preset = p }) }
        }
        // The weekday row appears only for the weekly preset. It scrolls sideways because seven
        // pills may not fit the card width.
        if (preset == SchedulePreset.WEEKLY) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DayOfWeek.entries.forEach { d -> PillButton("周" + WEEKDAY_LABELS[d.ordinal], weekday == d, { weekday = d }) }
            }
        }
        // 每小时只用分钟；每天 / 每周用时:分。
        Text(if (preset == SchedulePreset.HOURLY) "每小时的第几分钟运行" else "运行时间", color = Zhen.ink3, fontSize = 13.sp)
        TimeInput(time)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton("取消", onClose)
            // Only busy disables the button, so a blank name or prompt is passed to create as
            // typed. The form does not close itself here; onClose is handed to create with the
            // fields.
            PrimaryButton("创建", { viewModel.create(name, prompt, preset, time.hour, time.minute, weekday, onClose) }, enabled = !busy)
        }
    }
}

// 规则卡片：名称、频率与下次运行、指令摘要、操作。
@Composable
private fun RuleCard(rule: AutomationRuleDto, onRun: () -> Unit, onDelete: () -> Unit) {
    // A null everyMinutes means a manual rule. A value equal to a preset's everyMinutes shows that
    // preset's label. Any other value shows the raw count, e.g. 45 becomes "每 45 分钟" when no
    // preset has 45.
    val every = when (val m = rule.schedule?.everyMinutes) {
        null -> "手动"
        else -> SchedulePreset.entries.firstOrNull { it.everyMinutes == m }?.let { PRESET_LABELS.getValue(it) } ?: "每 $m 分钟"
    }
    // Empty when there is no next run, so the line then holds only the frequency and, if disabled,
    // the disabled marker.
    val next = rule.schedule?.nextRunAt?.let { " · 下次 " + fileTime(it) }.orEmpty()
    Column(
        Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(rule.name, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Joined as frequency, next run, then " · 已停用" for a disabled rule, e.g. a disabled daily
        // rule with no next run reads "每天 · 已停用".
        Text(every + next + if (rule.enabled) "" else " · 已停用", color = Zhen.ink3, fontSize = 12.sp)
        Text(rule.prompt, color = Zhen.ink2, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Shown only for rules that have run at least once.
        rule.lastTriggeredAt?.let { Text("上次运行 " + fileTime(it), color = Zhen.ink4, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("立即运行", onRun, size = ZhenButtonSize.Small)
            DestructiveButton("删除", onDelete)
        }
    }
}
