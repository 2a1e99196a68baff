/*
 * Renders the deliverables library screen: a top bar, a search field, a row of category chips that
 * scrolls sideways, and a body that switches between loading, error, empty and list views. State
 * is collected from the view model's flow, and query, category and refresh events go back through
 * its handlers. Filtering happens outside this file, and the screen only reads state.visible.
 * Tapping a card passes the path and name to the shared file-actions object, which downloads
 * through viewModel.downloadFile and is rendered by FileActionsHost. Private helpers build each
 * card's icon, relative date and size text.
 */
package ai.zhen.ui.library

import ai.zhen.domain.model.Deliverable
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.FileActionsHost
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.ZhenEmptyState
import ai.zhen.ui.common.rememberFileActions
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow

// 图标：按分类。
private fun categoryIcon(c: DeliverableCategory): ImageVector = when (c) {
    // The when is an expression over an enum, so it must be exhaustive: adding a
    // DeliverableCategory entry fails to compile until it gets an icon here.
    DeliverableCategory.ALL -> Icons.Outlined.Apps
    DeliverableCategory.PDF -> Icons.Outlined.PictureAsPdf
    DeliverableCategory.WORD -> Icons.AutoMirrored.Outlined.Article
    DeliverableCategory.PPT -> Icons.Outlined.Slideshow
    DeliverableCategory.EXCEL -> Icons.Outlined.TableChart
    DeliverableCategory.IMAGE -> Icons.Outlined.Image
    DeliverableCategory.WEB -> Icons.Outlined.Language
    DeliverableCategory.CODE -> Icons.Outlined.Code
}

// 字节数转为可读大小（KB/MB/GB/TB，10 以上不保留小数）。
private fun humanSize(bytes: Long): String {
    // The early return keeps zero and negative sizes away from ln, which would give negative
    // infinity or NaN. It also means exp below is always at least 1.
    if (bytes < 1024L) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    // exp is the whole part of log base 1024 of the size. For 5,000,000 bytes that is 2.23, so exp
    // is 2 and the unit is MB. The cap at 4 shows anything from 1024^5 bytes upward in TB with
    // values of 1024 and above.
    val exp = (ln(bytes.toDouble()) / ln(1024.0)).toInt().coerceIn(1, units.size)
    val value = bytes / 1024.0.pow(exp)
    // Locale.US keeps a dot as the decimal separator whatever the device locale. For example,
    // 5,000,000 bytes becomes 4.77, shown as "4.8 MB", while 15,360 bytes gives 15.0, shown as "15
    // KB".
    return String.format(Locale.US, if (value >= 10.0) "%.0f %s" else "%.1f %s", value, units[exp - 1])
}

// 相对日期：今天 / 昨天 / N 天前，30 天以上显示月日。
private fun relativeDate(mtime: Long): String {
    // A timestamp of zero or less returns an empty string, so the card shows nothing between its
    // two separators.
    if (mtime <= 0L) return ""
    val now = System.currentTimeMillis()
    // This counts whole 24-hour periods, not calendar days. A file saved 23 hours ago shows as
    // today even if that was yesterday's date. A timestamp in the future gives a negative count,
    // which also lands on today.
    val days = ((now - mtime) / 86_400_000L).toInt()
    return when {
        days <= 0 -> "今天"
        days == 1 -> "昨天"
        days < 30 -> "${days}天前"
        else -> {
            // Calendar uses the device's default time zone. MONTH is zero-based, hence the +1. The
            // year is never shown.
            val cal = Calendar.getInstance().apply { timeInMillis = mtime }
            String.format(Locale.US, "%d月%d日", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        }
    }
}

// 库 · 交付物：搜索 + 分类筛选 + 下拉刷新列表。
@Composable
fun LibraryScreen(viewModel: LibraryViewModel, onBack: () -> Unit, onNewChat: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and state keeps the last value
    // received.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // 文件下载交给 viewModel.downloadFile。
    val download = remember<suspend (String, File) -> Unit>(viewModel) { { path, dest -> viewModel.downloadFile(path, dest) } }
    // This one instance is shared by every card's open action and by FileActionsHost at the end.
    val fileActions = rememberFileActions(scope, download)

    Column(Modifier.fillMaxSize()) {
        // —— 顶栏：返回 + 标题 + 刷新 ——
        GlassTopBar {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "返回", onBack)
            Column(Modifier.weight(1f)) {
                Text("库 · 交付物", color = Zhen.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = Zhen.hero, letterSpacing = 0.3.sp)
                Text("示例科技 出品的专业文档，随时打开、保存、分享",
                    color = Zhen.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            CircleIconButton(Icons.Filled.Refresh, "刷新", onClick = viewModel::refresh, size = 36)
        }

        // —— 搜索 ——
        SearchField(query = state.query, onChange = viewModel::onQueryChange)

        // —— 分类筛选 chip 行（横向滚动）——
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the enum's declaration order. Exactly one chip is selected, the one
            // equal to state.category.
            DeliverableCategory.entries.forEach { cat ->
                FilterChip(cat.label, state.category == cat) { viewModel.onCategoryChange(cat) }
            }
        }

        // —— 列表 / 加载 / 错误+重试 / 空态 ——
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters. Loading hides everything else, and the error view appears only
            // when nothing has been loaded. If a refresh fails while items already exist, the list
            // stays up and the error text is not shown. Pull-to-refresh exists only in the final
            // branch.
            when {
                state.loading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Zhen.black)
                    }
                state.error != null && state.all.isEmpty() -> ZhenEmptyState(
                    icon = Icons.Filled.ErrorOutline, title = "加载失败",
                    body = state.error ?: "网络似乎不太顺畅，请重试。",
                    ctaLabel = "重试", onCta = viewModel::refresh, iconTint = Zhen.danger,
                )
                // With no items and no error, the screen shows the first-use empty state, whose
                // button starts a new chat instead of retrying.
                state.all.isEmpty() -> EmptyState(onNewChat)
                else -> PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = viewModel::refresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // visible is the filtered subset of all. When it is empty, the library has
                    // items but the query or category excludes them all, so this branch shows a
                    // no-match hint instead of the first-use empty state.
                    val visible = state.visible
                    if (visible.isEmpty()) {
                        Column(
                            Modifier.fillMaxSize().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text("没有匹配的交付物", color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(6.dp))
                            Text("换个关键词，或切换上方的类型筛选", color = Zhen.ink3, fontSize = 13.sp)
                        }
                    } else {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item {
                                // The count header is a list item, so it scrolls with the cards
                                // and always reflects the filtered count.
                                Text("共 ${visible.size} 份交付物", color = Zhen.ink3, fontSize = 12.sp)
                            }
                            // Items are keyed by path, so each row's state follows its file as
                            // filters change. Two entries with the same path in visible would make
                            // LazyColumn throw on the duplicate key.
                            items(visible, key = { it.path }) { d ->
                                DeliverableCard(d) { fileActions.open(d.path, d.name) }
                            }
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                    }
                }
            }
        }
    }

    // This hosts whatever UI the shared file-actions object needs after a card's open call.
    FileActionsHost(fileActions)
}

// 搜索框：胶囊底 + 图标 + 输入框，空时显示占位文字。
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(Zhen.pillShape).background(Zhen.pill)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Filled.Search, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = Zhen.ink3)
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder sits in the same Box as the text field and is drawn before it. It
            // appears only while query is empty, so it vanishes on the first character typed.
            if (query.isEmpty()) Text("搜索交付物名称", color = Zhen.place, fontSize = 14.5.sp)
            // The field is fully controlled: value comes from state.query and edits go to
            // viewModel.onQueryChange. Typed text appears only once the view model updates its
            // state.
            BasicTextField(
                value = query, onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Zhen.ink, fontSize = 14.5.sp),
                singleLine = true,
            )
        }
    }
}

// 筛选 chip：选中黑底白字，未选胶囊底。
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple take
    // the pill shape. Padding comes last, so the whole padded area responds to taps.
    Box(
        Modifier.clip(Zhen.pillShape)
            .background(if (selected) Zhen.black else Zhen.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(label, color = if (selected) Zhen.white else Zhen.ink2,
            fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// 交付物卡片：类型图标 + 名称 + 类型/日期/大小。
@Composable
fun DeliverableCard(d: Deliverable, onOpen: () -> Unit) {
    // The category derived from the extension drives both the tile icon and the type label below.
    val cat = DeliverableCategory.of(d.ext)
    Row(
        Modifier.fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .clickable(onClick = onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // 类型图标。
        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(12.dp))
                .background(Zhen.pill2).border(1.dp, Zhen.line, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(categoryIcon(cat), contentDescription = null,
                modifier = Modifier.size(22.dp), tint = Zhen.ink)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(d.name, color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(cat.label, color = Zhen.ink3, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                Text("·", color = Zhen.line, fontSize = 11.5.sp)
                // This text can be empty when mtime is not positive, which leaves the two
                // separators side by side.
                Text(relativeDate(d.mtime), color = Zhen.ink3, fontSize = 11.5.sp)
                Text("·", color = Zhen.line, fontSize = 11.5.sp)
                Text(humanSize(d.size), color = Zhen.ink3, fontSize = 11.5.sp)
            }
        }
        // 尾部文件图标。
        Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = Zhen.line)
    }
}

/**
 * This empty state wraps the shared empty-state component and routes its button to onNewChat.
 */
@Composable
private fun EmptyState(onNewChat: () -> Unit) {
    ZhenEmptyState(
        icon = Icons.AutoMirrored.Outlined.Article,
        title = "库中还没有交付物",
        body = "让 示例科技 产出第一份专业文档 —— 报告、方案、表格，\n完成后都会归档在这里，随时打开、保存、分享。",
        ctaLabel = "开始新对话", onCta = onNewChat,
    )
}
