/*
 * Renders one conversation thread from a ThreadUiState. When nothing is there yet, it shows a
 * spinner, an error or an empty hint. Otherwise it shows a lazy list made of a load-more header,
 * one view per item, the partly streamed reply and a trailing error. ItemView picks a view by the
 * item's type from small private pieces, and user actions go back up through the callbacks, so the
 * state holder owns every change. Each tool result is labelled with the name of its matching tool
 * call, looked up by call id across all items.
 */
package ai.zhen.ui.common

import ai.zhen.domain.ThreadUiState
import ai.zhen.domain.model.ApprovalRequestItem
import ai.zhen.domain.model.ApprovalResponseItem
import ai.zhen.domain.model.AssistantMessageItem
import ai.zhen.domain.model.ErrorItem
import ai.zhen.domain.model.InfoItem
import ai.zhen.domain.model.Item
import ai.zhen.domain.model.PlanItem
import ai.zhen.domain.model.ToolCallItem
import ai.zhen.domain.model.ToolResultItem
import ai.zhen.domain.model.UserInputRequestItem
import ai.zhen.domain.model.UserInputResponseItem
import ai.zhen.domain.model.UserMessageItem
import ai.zhen.ui.common.cards.ToolCardView
import ai.zhen.ui.theme.Zhen
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 对话正文：按条目类型渲染历史与流式回复；顶部「加载更早」，出错可重试，助手回复可评价。
 * [onRate] 收到条目 id 与评价（1 赞、-1 踩、0 取消）。
 */
@Composable
fun ThreadTranscript(
    ui: ThreadUiState,
    modifier: Modifier = Modifier,
    onOpenFile: (String) -> Unit,
    onOpenBilling: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onSend: (String) -> Unit,
    onRate: (String, Int) -> Unit,
) {
    // The placeholder replaces the list only when both the items and the streamed text are empty.
    // Because of the early return, no list state or scroll effect is created in that case. Loading
    // takes precedence over an error, and an error over the empty hint.
    if (ui.items.isEmpty() && ui.streamingText.isEmpty()) {
        Box(modifier) {
            when {
                ui.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Zhen.black)
                // The code is passed as null here, so this error offers retry but never the
                // billing shortcut.
                ui.error != null -> ErrorRow(ui.error, null, onRetry, onOpenBilling, Modifier.padding(16.dp))
                else -> ZhenEmptyState(Icons.Outlined.ChatBubbleOutline, "开始对话", "在下方输入你的问题，或从智能体开始。")
            }
        }
        return
    }
    // Maps toolCallId to the function name of each ToolCallItem. It is remembered against the
    // items list, so it is rebuilt only when that list changes. A result whose call is not among
    // the loaded items falls back to the generic label.
    val toolNames = remember(ui.items) { ui.items.filterIsInstance<ToolCallItem>().associate { it.toolCallId to it.function.name } }
    // Only the newest user message can be resent; each item's id is compared with this one below.
    val lastUser = ui.items.lastOrNull { it is UserMessageItem }?.id
    val listState = rememberLazyListState()
    // 新条目或流式文本变化时滚到底部。
    LaunchedEffect(ui.items.size, ui.streamingText.length) {
        // The last index comes from the laid-out item count, which also counts the load-more,
        // streaming and error rows, so the scroll lands on whichever of those comes last.
        // coerceAtLeast(0) keeps the index valid while the count is still 0.
        listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
    }
    LazyColumn(
        modifier,
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While an older page is loading, the header swaps its button for a small spinner, which
        // also prevents a second tap.
        if (ui.hasMore) item(key = "more") {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (ui.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Zhen.ink3, strokeWidth = 2.dp)
                else ZhenTextButton("加载更早的消息", onLoadMore)
            }
        }
        // Items are keyed by id so that rows keep their remembered state, such as open card
        // sections, when new items are appended. A missing rating counts as 0.
        items(ui.items, key = { it.id }) { item ->
            ItemView(item, toolNames, ui.ratings[item.id] ?: 0, item.id == lastUser && !ui.isRunning, onOpenFile, onOpenBilling, onRetry, onSend, onRate)
        }
        // The partial reply gets its own row after all stored items, with a cursor drawn at its
        // end.
        if (ui.streamingText.isNotEmpty()) item(key = "streaming") {
            MarkdownText(ui.streamingText, trailingCursor = true)
        }
        // A thread-level error is listed last, below any streamed text, and again offers retry
        // only.
        ui.error?.let { e -> item(key = "error") { ErrorRow(e, null, onRetry, onOpenBilling) } }
    }
}

@Composable
private fun ItemView(
    item: Item,
    toolNames: Map<String, String>,
    rating: Int,
    canResend: Boolean,
    onOpenFile: (String) -> Unit,
    onOpenBilling: () -> Unit,
    onRetry: () -> Unit,
    onSend: (String) -> Unit,
    onRate: (String, Int) -> Unit,
) {
    when (item) {
        is UserMessageItem -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            // A message that has only attachments shows no bubble, and it cannot be resent even
            // when it is the last one.
            if (item.content.isNotBlank()) Bubble(item.content)
            // Each attachment chip shows the attachment's name but opens it by its path.
            item.attachments?.forEach { a -> FileRow(Icons.Outlined.AttachFile, a.name) { onOpenFile(a.path) } }
            // 最后一条提问在未运行时可再问一次。
            if (canResend && item.content.isNotBlank()) ZhenTextButton("再问一次", { onSend(item.content) })
        }
        is AssistantMessageItem -> Column(Modifier.fillMaxWidth()) {
            MarkdownText(item.content)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Tapping the thumb that is already chosen sends 0 to clear the rating; otherwise
                // the thumb sends its own value. For example, with a rating of -1, tapping up
                // sends 1 and tapping down sends 0.
                RateButton(if (rating == 1) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, "有帮助") {
                    onRate(item.id, if (rating == 1) 0 else 1)
                }
                RateButton(if (rating == -1) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown, "没帮助") {
                    onRate(item.id, if (rating == -1) 0 else -1)
                }
            }
        }
        is ToolCallItem -> Note("调用工具 · ${item.function.name}", Icons.Filled.Build)
        is ToolResultItem -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val name = toolNames[item.toolCallId] ?: "工具"
            // Formats the duration in seconds with one decimal; for example, 1530 ms becomes " ·
            // 1.5s". Locale.US keeps a dot as the decimal separator, and a null duration leaves
            // the suffix empty.
            val took = item.durationMs?.let { String.format(Locale.US, " · %.1fs", it / 1000.0) }.orEmpty()
            // An error result takes precedence over a notice. Both flags are compared with true,
            // so null counts as false. Error text is cut to its first 300 characters and has no
            // retry button, because onRetry is null.
            when {
                item.isError == true -> ErrorRow("$name 失败：${item.output.take(300)}", null, null, onOpenBilling)
                item.notice == true -> Note(item.output)
                else -> Note("$name 完成$took")
            }
            // A structured card, if present, is drawn after the status line. It is followed by one
            // openable row per file change.
            item.card?.let { ToolCardView(it, item.output) }
            item.mutations?.forEach { m -> FileRow(Icons.Outlined.Description, "${m.kind} · ${m.path}") { onOpenFile(m.path) } }
        }
        is ApprovalRequestItem -> Note("请求批准：${item.toolName}" + item.reason.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty())
        is ApprovalResponseItem -> Note((if (item.approved) "已批准" else "已拒绝") + item.reason?.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty())
        is UserInputRequestItem -> Column(Modifier.fillMaxWidth()) { MarkdownText(item.prompt) }
        is UserInputResponseItem -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) { Bubble(item.value) }
        is InfoItem -> Note(item.message)
        is ErrorItem -> ErrorRow(item.message, item.code, onRetry, onOpenBilling)
        is PlanItem -> Column(Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(14.dp)) {
            if (item.title.isNotBlank()) Text(item.title, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            item.steps.forEach { s ->
                val mark = when (s.status) { "completed" -> "✓"; "in_progress" -> "▸"; else -> "○" }
                Text("$mark ${s.content}", color = if (s.status == "completed") Zhen.ink3 else Zhen.ink, fontSize = 13.5.sp, lineHeight = 20.sp)
            }
        }
    }
}

@Composable
private fun Bubble(text: String) {
    Text(
        text,
        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp)).background(Zhen.black).padding(horizontal = 14.dp, vertical = 10.dp),
        color = Zhen.white, fontSize = 15.sp, lineHeight = 21.sp,
    )
}

@Composable
private fun Note(text: String, icon: ImageVector? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (icon != null) Icon(icon, null, Modifier.size(14.dp), Zhen.ink3)
        Text(text, color = Zhen.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
    }
}

@Composable
private fun FileRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(Zhen.pill).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(16.dp), Zhen.ink2)
        Text(label, color = Zhen.ink, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun RateButton(icon: ImageVector, label: String, onClick: () -> Unit) =
    CircleIconButton(icon, label, onClick, size = 30, containerColor = Zhen.paper, tint = Zhen.ink3)

/** 错误行：可重试；额度类错误（code 含 credit / quota）另给「查看额度」。 */
@Composable
private fun ErrorRow(message: String, code: String?, onRetry: (() -> Unit)?, onOpenBilling: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        InlineErrorRow(message)
        Row {
            if (onRetry != null) ZhenTextButton("重试", onRetry)
            // The check is a case-sensitive substring match, so a code such as
            // "insufficient_credit" or "quota_exceeded" adds the billing link. A null code never
            // does.
            if (code != null && ("credit" in code || "quota" in code)) ZhenTextButton("查看额度", onOpenBilling)
        }
    }
}
