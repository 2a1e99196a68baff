/*
 * Draws the app's left navigation drawer as a fixed 300dp panel. Its parts are a header with a
 * search toggle, a fixed set of navigation rows, a scrolling list of recent threads, and a bottom
 * bar pinned over that list. Data comes from ShellState and every user intent goes out through a
 * DrawerActions callback. Only transient UI state is kept here: the search flag and query, the
 * thread picked for rename or delete, and the bottom bar's measured height. An overflow tap stores
 * a thread as the target, which shows a dialog; confirming calls the matching action and then
 * clears the target.
 */
package ai.zhen.ui.shell

import ai.zhen.domain.model.ThreadSummary
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.DestructiveButton
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.ZhenTextButton
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Left navigation drawer. Tapping 搜索 in the header reveals an inline search
 * field that filters the 最近 (recents) list by case-insensitive title substring.
 *
 * The thread list and billing info come in via [state]; this is pure presentation.
 */
@Composable
fun ZhenDrawer(
    state: ShellState,
    actions: DrawerActions,
) {
    // When true, an inline search field is shown above the 最近 list.
    var searchActive by remember { mutableStateOf(false) }
    // Holds the raw typed text; the filter below trims it, but the empty-result message quotes it
    // untrimmed.
    var query by remember { mutableStateOf("") }
    // Threads awaiting rename and delete, if any — driving the overflow dialogs.
    var renameTarget by remember { mutableStateOf<ThreadSummary?>(null) }
    // A null target means its dialog is hidden. Setting a thread here is the only way either
    // dialog appears.
    var deleteTarget by remember { mutableStateOf<ThreadSummary?>(null) }
    // The pinned bottom bar's measured height, kept free below the last 最近 row.
    var barHeight by remember { mutableStateOf(0.dp) }
    // Density is read during composition because the onSizeChanged callback runs outside it and
    // needs density to turn pixels into dp.
    val density = LocalDensity.current
    // Recomputed only when the recents list or the query changes. A query of "  ab " filters on
    // "ab", and a whitespace-only query returns the full list unchanged.
    val filtered = remember(state.recent, query) {
        val q = query.trim()
        if (q.isBlank()) state.recent
        else state.recent.filter { it.title.contains(q, ignoreCase = true) }
    }
    // A Box lets the bottom bar be drawn on top of the scrolling column rather than stacked below
    // it.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(300.dp)
            .background(Zhen.glassStrong),
    ) {
        // statusBarsPadding keeps the header clear of the system status bar. The pinned bar
        // handles the navigation-bar inset separately.
        Column(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("云帆助手", color = Zhen.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3f).sp)
                // An empty weighted box pushes the search button to the right edge.
                Box(Modifier.weight(1f))
                // This button both opens and closes the inline search. Each tap flips
                // searchActive.
                CircleIconButton(Icons.Filled.Search, "搜索", {
                    searchActive = !searchActive
                    // Closing the search also clears the filter so the full list
                    // returns next time it's opened.
                    if (!searchActive) query = ""
                })
            }
            // Each navigation row passes its tap straight to the matching DrawerActions callback,
            // with no local handling.
            DrawerRow(Icons.Filled.NotificationsActive, "主动提醒", actions.onIntent)
            DrawerRow(Icons.Filled.Alarm, "定时任务", actions.onAutomations)
            // 企业监控 carries the unread badge.
            DrawerRow(Icons.Filled.Radar, "企业监控", actions.onMonitor, badge = state.monitorUnread)
            DrawerRow(Icons.AutoMirrored.Filled.MenuBook, "库", actions.onLibrary)
            DrawerRow(Icons.Filled.FolderOpen, "项目", actions.onProjects)
            // 智能体商城 — the agent-template library.
            DrawerRow(Icons.Outlined.Storefront, "智能体商城", actions.onTemplates)

            // Inline search box — revealed by the 搜索 toggle above.
            if (searchActive) {
                // The row is clipped before it gets its background, so the pill colour follows the
                // 12dp rounded corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Zhen.pill)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The icon is decorative, so it has a null content description.
                    Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = Zhen.ink3)
                    Box(Modifier.weight(1f)) {
                        // The placeholder sits under the text field in the same Box. It is drawn
                        // only while the query is exactly empty, so even a single typed space
                        // hides it.
                        if (query.isEmpty()) Text("搜索对话", color = Zhen.place, fontSize = 14.sp)
                        // Filtering runs on every keystroke through onValueChange, which updates
                        // query and therefore the filtered list.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            textStyle = TextStyle(color = Zhen.ink, fontSize = 14.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            Text("最近", color = Zhen.ink3, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.4.sp,
                modifier = Modifier.padding(top = 24.dp, bottom = 6.dp))
            // weight(1f) gives the list whatever height the header rows and search box leave, so
            // long histories scroll inside it instead of pushing the layout. The bottom padding lets
            // the last rows scroll clear of the bottom bar drawn over the list.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(bottom = barHeight)) {
                // This branch shows one message row when nothing matches. With a blank query it
                // can only mean state.recent is empty, so it shows the "no conversations yet"
                // text. Otherwise it echoes the query.
                if (filtered.isEmpty()) {
                    item {
                        Text(
                            text = if (query.isBlank()) "还没有对话。从「新对话」开始。"
                            else "没有找到包含「$query」的对话。",
                            color = Zhen.ink3, fontSize = 13.5.sp, modifier = Modifier.padding(top = 14.dp),
                        )
                    }
                }
                // Keying rows by thread id keeps each row's own remembered state, such as an open
                // menu, with the right thread as filtering changes. LazyColumn needs these keys to
                // be unique.
                items(filtered, key = { it.id }) { thread ->
                    ThreadRow(
                        thread = thread,
                        onOpen = { actions.onOpenThread(thread) },
                        onRename = { renameTarget = thread },
                        onDelete = { deleteTarget = thread },
                    )
                }
            }
        }
        // onSizeChanged comes before navigationBarsPadding, so the reported height includes the
        // navigation-bar inset. That height becomes the list's bottom content padding. It is 0dp
        // until the first measurement.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .background(Zhen.glassBar)
                .onSizeChanged { barHeight = with(density) { it.height.toDp() } }
                .navigationBarsPadding(),
        ) {
            // Credits bar — shown when billing is loaded and the plan isn't unlimited.
            val billing = state.billing?.takeIf { !it.unlimited }
            // No credits row is shown when billing is null or the plan is unlimited. The
            // remaining-credit values are therefore only read for metered plans.
            if (billing != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = actions.onOpenBilling)
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.Bolt, null, modifier = Modifier.size(17.dp), tint = Zhen.ink2)
                    // creditsShort picks its format at 10,000. Values of 10,000 and up are divided
                    // by 1000 and shown with one decimal, so 12500 gives "12.5k" and 10049 gives
                    // "10.0k". Smaller values are grouped with Locale.US commas, so 9999 gives
                    // "9,999".
                    Text("${creditsShort(billing.remaining)} 智点", color = Zhen.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Text("· ${billing.tierLabel}", color = Zhen.ink3, fontSize = 12.5.sp)
                    Box(Modifier.weight(1f))
                    Text("查看", color = Zhen.ink3, fontSize = 12.5.sp)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Zhen.line2).padding(horizontal = 18.dp))
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The weight makes the new-chat button fill whatever width the 42dp settings
                // button leaves.
                PrimaryButton("新对话", onClick = actions.onNewChat, modifier = Modifier.weight(1f), icon = Icons.Filled.ChatBubbleOutline, size = ZhenButtonSize.Medium)
                CircleIconButton(Icons.Filled.Settings, "设置", actions.onSettings, size = 42)
            }
        }

        // Rename / delete dialogs for the thread overflow actions.
        renameTarget?.let { thread ->
            RenameThreadDialog(
                current = thread.title,
                onDismiss = { renameTarget = null },
                onConfirm = { newTitle ->
                    actions.onRenameThread(thread, newTitle)
                    renameTarget = null
                },
            )
        }
        // Both dismissing and cancelling only clear the target. Only the destructive button calls
        // onDeleteThread, and it then clears the target so the dialog closes.
        deleteTarget?.let { thread ->
            AlertDialog(
                onDismissRequest = { deleteTarget = null },
                title = { Text("删除对话") },
                text = { Text("确定删除「${thread.title}」？此操作无法撤销。") },
                confirmButton = {
                    DestructiveButton("删除", onClick = {
                        actions.onDeleteThread(thread)
                        deleteTarget = null
                    })
                },
                dismissButton = { ZhenTextButton("取消", onClick = { deleteTarget = null }) },
            )
        }
    }
}

/** One recent-thread row with a trailing overflow — 重命名 (rename) / 删除
 *  (delete). */
@Composable
private fun ThreadRow(
    thread: ThreadSummary,
    onOpen: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row keeps its own menu flag. Because rows are keyed by id, the flag stays with its
    // thread when the list is filtered.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the weighted title area opens the thread. Taps on the overflow button beside it
        // don't reach onOpen.
        Text(
            text = thread.title,
            color = Zhen.ink, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onOpen)
                .padding(vertical = 11.dp),
        )
        // Wrapping the button and the DropdownMenu in one Box anchors the menu to the button's
        // position.
        Box {
            CircleIconButton(Icons.Filled.MoreVert, "更多", { menuOpen = true }, size = 32, containerColor = Color.Transparent, tint = Zhen.ink3)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each menu item closes the menu first and then calls its callback. The callback
                // stores this thread as the drawer's rename or delete target, which opens the
                // dialog.
                DropdownMenuItem(
                    text = { Text("重命名") },
                    leadingIcon = { Icon(Icons.Filled.Create, null) },
                    onClick = { menuOpen = false; onRename() },
                )
                DropdownMenuItem(
                    text = { Text("删除", color = Zhen.seal) },
                    leadingIcon = { Icon(Icons.Filled.Delete, null, tint = Zhen.seal) },
                    onClick = { menuOpen = false; onDelete() },
                )
            }
        }
    }
}

/** Rename dialog — prefilled, save disabled while blank. */
@Composable
private fun RenameThreadDialog(
    current: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The field starts prefilled with the current title. The dialog leaves composition whenever
    // its target is cleared, so each new rename starts from that thread's title again.
    var value by remember { mutableStateOf(current) }
    // Save is disabled while the text is blank, and its onClick checks again. The confirmed text
    // is passed on exactly as typed, without trimming, so " a " is sent as " a ".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("重命名对话") },
        text = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Zhen.pill)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text("对话名称", color = Zhen.place, fontSize = 15.sp)
                    BasicTextField(
                        value = value,
                        onValueChange = { value = it },
                        singleLine = true,
                        textStyle = TextStyle(color = Zhen.ink, fontSize = 15.sp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            ZhenTextButton("保存", onClick = { if (value.isNotBlank()) onConfirm(value) }, enabled = value.isNotBlank())
        },
        dismissButton = { ZhenTextButton("取消", onClick = onDismiss) },
    )
}

/** 12500 → "12.5k" for the drawer bar; smaller numbers print thousands-separated. */
private fun creditsShort(credits: Int): String =
    if (credits >= 10_000) String.format(Locale.US, "%.1fk", credits / 1000f) else String.format(Locale.US, "%,d", credits)

/**
 * Draws one full-width navigation row with an icon, a label and an optional trailing count badge.
 * The whole row is clickable.
 */
@Composable
private fun DrawerRow(icon: ImageVector, label: String, onClick: () -> Unit, badge: Int = 0) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(15.dp),
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = Zhen.ink)
        Text(label, color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // A badge of 0 or less draws nothing. Counts above 99 are capped in the label, so 150
        // shows "99+" and 7 shows "7".
        if (badge > 0) {
            // The weighted spacer pushes the badge to the row's right edge. It is only added when
            // a badge is shown.
            Box(Modifier.weight(1f))
            Box(Modifier.size(20.dp).clip(Zhen.circleShape).background(Zhen.seal), contentAlignment = Alignment.Center) {
                Text(if (badge > 99) "99+" else "$badge", color = Zhen.white, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
