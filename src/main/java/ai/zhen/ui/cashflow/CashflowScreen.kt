/*
 * Shows one enterprise's cash position from CashflowViewModel: the runway snapshot, the accounts
 * (with a way to set a new balance or add one), a form to record an entry, and the ledger, where
 * open entries can be settled. Every edit calls straight into the view model through
 * updateAccountBalance, createAccount, addEntry or settleEntry, and the screen redraws from its
 * state flow. While state.busy is set, each edit button is disabled through the idle flag. All
 * cards are built from the Card, Field and Title helpers below.
 */
package ai.zhen.ui.cashflow

import ai.zhen.domain.model.CashAccount
import ai.zhen.domain.model.CashEntry
import ai.zhen.domain.model.CashRunwaySnapshot
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.LoadedList
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.SecondaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.home.cashStatusLabel
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * Entry kinds as server key paired with label. The order sets the selector's order. EntryRow also
 * looks up labels here and falls back to the raw key for an unknown kind.
 */
private val ENTRY_KINDS = listOf("inflow" to "收入", "outflow" to "支出", "receivable" to "应收", "payable" to "应付")

/**
 * Two decimals with US grouping, e.g. 1234.5 gives "1,234.50 元" and -80 gives "-80.00 元".
 */
private fun money(v: Double): String = String.format(Locale.US, "%,.2f 元", v)

// 现金记账：现金跑道、账户（新增/改余额）、收支台账（记一笔/标记结清）。
@Composable
fun CashflowScreen(viewModel: CashflowViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val idle = !state.busy
    Column(Modifier.fillMaxSize()) {
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Text("现金记账", Modifier.weight(1f), color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (state.busy) CircularProgressIndicator(Modifier.size(18.dp), color = Zhen.ink, strokeWidth = 2.dp)
            // Refresh stays enabled while busy and calls load directly.
            CircleIconButton(Icons.Filled.Refresh, "刷新", onClick = viewModel::load, size = 36)
        }
        // True when any of the three parts is present, so a snapshot alone or a single entry
        // counts as data.
        val hasData = state.snapshot != null || state.accounts.isNotEmpty() || state.entries.isNotEmpty()
        LoadedList(state.loading, state.error, hasData, onRetry = viewModel::load) {
            state.snapshot?.let { item { RunwayCard(it) } }
            item { Title("账户 · ${state.accounts.size}") }
            items(state.accounts, key = { it.id }) { a ->
                AccountCard(a, idle) { viewModel.updateAccountBalance(a.id, it) }
            }
            item { NewAccountCard(idle, viewModel::createAccount) }
            item { Title("录入收支") }
            item { NewEntryCard(idle, viewModel::addEntry) }
            item { Title("台账 · ${state.entries.size}") }
            // The ledger header always shows. With no entries a hint line follows it, and the
            // items call below adds nothing.
            if (state.entries.isEmpty()) item { Text("还没有收支记录", color = Zhen.ink3, fontSize = 13.sp) }
            items(state.entries, key = { it.id }) { e -> EntryRow(e, idle) { viewModel.settleEntry(e.id) } }
        }
    }
}

/**
 * Section header; the top padding separates it from the card above in the list.
 */
@Composable
private fun Title(text: String) =
    Text(text, Modifier.padding(top = 12.dp), color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier, number: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = true, shape = Zhen.cardShape,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )

@Composable
private fun RunwayCard(s: CashRunwaySnapshot) = Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("现金跑道", Modifier.weight(1f), color = Zhen.ink3, fontSize = 13.sp)
        // Only the critical and warn statuses are shown in the danger colour; any other status,
        // including an unknown one, uses the plain ink.
        Text(cashStatusLabel(s.status), color = if (s.status == "critical" || s.status == "warn") Zhen.danger else Zhen.ink2, fontSize = 13.sp)
    }
    // A blank label shows a dash rather than an empty line.
    Text(s.runwayLabel.ifBlank { "—" }, color = Zhen.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = Zhen.hero)
    // The server formats each figure; only the missing ones are left out.
    s.metrics.filter { it.display.isNotBlank() }.forEach { m ->
        Row {
            Text(m.label, Modifier.weight(1f), color = Zhen.ink3, fontSize = 13.sp)
            Text(m.display, color = Zhen.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
    // The window line is hidden when windowMonths is zero or negative.
    if (s.windowMonths > 0) Text("按近 ${s.windowMonths} 个月收支测算", color = Zhen.ink3, fontSize = 12.sp)
    s.note?.let { Text(it, color = Zhen.ink3, fontSize = 12.sp) }
}

@Composable
private fun AccountCard(a: CashAccount, idle: Boolean, onBalance: (Double) -> Unit) {
    // Keyed on the account's balance, so the input resets to empty whenever the balance changes,
    // e.g. after an update lands. An update to the same value leaves the typed text in place.
    var balance by remember(a.balance) { mutableStateOf("") }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a.name, Modifier.weight(1f), color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(money(a.balance), color = Zhen.ink, fontSize = 15.sp)
        }
        // Any kind other than bank is labelled as cash. balanceAt is cut to its first ten
        // characters, the date part of an ISO timestamp.
        Text((if (a.kind == "bank") "银行账户" else "现金") + (a.balanceAt?.let { " · 更新于 ${it.take(10)}" }.orEmpty()), color = Zhen.ink3, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("新余额", balance, Modifier.weight(1f), number = true) { balance = it }
            // The text is parsed again on click. The button is enabled only when it parses, so
            // "12.5" passes while "12,5" or a blank field does not.
            SecondaryButton("更新", { balance.trim().toDoubleOrNull()?.let(onBalance) },
                enabled = idle && balance.trim().toDoubleOrNull() != null, size = ZhenButtonSize.Small)
        }
    }
}

@Composable
private fun NewAccountCard(idle: Boolean, onCreate: (String, Double) -> Unit) {
    var name by remember { mutableStateOf("") }
    var balance by remember { mutableStateOf("") }
    // Parsed on every recomposition so the enabled flag and the click use the same value.
    val amount = balance.trim().toDoubleOrNull()
    Card {
        Field("账户名称", name) { name = it }
        Field("当前余额", balance, number = true) { balance = it }
        PrimaryButton("新增账户", {
            // The fields are cleared as soon as onCreate is called, without waiting for the
            // result.
            if (amount != null) { onCreate(name.trim(), amount); name = ""; balance = "" }
        }, enabled = idle && name.isNotBlank() && amount != null, size = ZhenButtonSize.Small)
    }
}

@Composable
private fun NewEntryCard(idle: Boolean, onAdd: (String, Double, String?, String?) -> Unit) {
    // Defaults to inflow. The selected kind survives a submit; only the text fields are cleared.
    var kind by remember { mutableStateOf("inflow") }
    var amount by remember { mutableStateOf("") }
    var counterparty by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val value = amount.trim().toDoubleOrNull()
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ENTRY_KINDS.forEach { (key, label) ->
                val selected = kind == key
                // Clickable text serves as the kind selector, and the selected kind gets the dark
                // pill.
                Text(
                    label,
                    Modifier.background(if (selected) Zhen.black else Zhen.pill, Zhen.pillShape)
                        .clickable { kind = key }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (selected) Zhen.white else Zhen.ink2, fontSize = 13.sp,
                )
            }
        }
        Field("金额", amount, number = true) { amount = it }
        Field("对方（可选）", counterparty) { counterparty = it }
        Field("备注（可选）", note) { note = it }
        PrimaryButton("记一笔", {
            // Counterparty and note are passed as typed, so a field left blank arrives as an empty
            // string, not null.
            if (value != null) { onAdd(kind, value, counterparty, note); amount = ""; counterparty = ""; note = "" }
        }, enabled = idle && value != null, size = ZhenButtonSize.Small)
    }
}

@Composable
private fun EntryRow(e: CashEntry, idle: Boolean, onSettle: () -> Unit) = Card {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(ENTRY_KINDS.firstOrNull { it.first == e.kind }?.second ?: e.kind, color = Zhen.ink3, fontSize = 12.sp)
        // The counterparty is the headline. Without one the note takes its place, or an empty
        // string when both are missing.
        Text(e.counterparty ?: e.note.orEmpty(), Modifier.weight(1f), color = Zhen.ink, fontSize = 14.sp)
        // Outflow and payable amounts use the lighter ink; inflow, receivable and unknown kinds
        // use the full ink.
        Text(money(e.amount), color = if (e.kind == "outflow" || e.kind == "payable") Zhen.ink2 else Zhen.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val due = e.dueAt?.let { " · 到期 ${it.take(10)}" }.orEmpty()
        // occurredAt and dueAt are cut to their first ten characters. The note is appended only
        // when a counterparty exists, since without one the note is already the headline.
        Text(e.occurredAt.take(10) + due + (e.note?.takeIf { e.counterparty != null }?.let { " · $it" }.orEmpty()),
            Modifier.weight(1f), color = Zhen.ink3, fontSize = 12.sp)
        // A settled entry shows a label instead of the button. A payable offers 标记已付; every other
        // kind offers 标记已收.
        if (e.settled) Text("已结清", color = Zhen.success, fontSize = 12.sp)
        else SecondaryButton(if (e.kind == "payable") "标记已付" else "标记已收", onSettle, enabled = idle, size = ZhenButtonSize.Small)
    }
}
