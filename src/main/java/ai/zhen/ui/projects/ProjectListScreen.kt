/*
 * Renders the project list from the view model's state as a glass top bar with back and
 * template-market buttons above one of four bodies: a spinner, an error panel with retry, an empty
 * state that points to templates, or a lazy list. The list walks uiState.grouped and emits a
 * header item for each group key, then one ProjectRow for each item in that group. Navigation goes
 * out through the caller's callbacks. Only the retry button calls back into the view model,
 * through refresh.
 */
package ai.zhen.ui.projects

import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.ZhenEmptyState
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ProjectListScreen(
    viewModel: ProjectListViewModel,
    onBack: () -> Unit,
    onBrowseTemplates: () -> Unit,
    onOpenProject: (ProjectItem) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and the
    // delegate recomposes the screen whenever a new state arrives.
    val uiState by viewModel.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
    ) {
        GlassTopBar {
            CircleIconButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                onClick = onBack,
            )
            Text(
                text = "项目",
                color = Zhen.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            CircleIconButton(
                icon = Icons.Outlined.GridView,
                contentDescription = "模板市场",
                onClick = onBrowseTemplates,
                size = 36,
            )
        }

        when {
            // The spinner replaces content only when nothing is loaded yet. During a reload with
            // items present, every branch above else fails, so the existing list stays visible.
            uiState.loading && uiState.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Zhen.black)
                }
            }
            // This comes after the loading check, so loading with no items shows the spinner even
            // if an error is set. With items present, the error is not shown on this screen.
            uiState.error != null && uiState.items.isEmpty() -> {
                ZhenEmptyState(
                    icon = Icons.Filled.ErrorOutline,
                    title = "加载失败",
                    body = uiState.error ?: "网络似乎不太顺畅，请重试。",
                    ctaLabel = "重试",
                    onCta = viewModel::refresh,
                    iconTint = Zhen.danger,
                )
            }
            // This is reached only when nothing is loading, no error is set and the list is empty.
            uiState.items.isEmpty() -> {
                ZhenEmptyState(
                    icon = Icons.Filled.FolderOpen,
                    title = "还没有项目",
                    body = "从模板市场挑一个垂直助手开始 —— 企业智改链改、电商文案、\n法务审查、旅行规划，每个都由真实技能与工具驱动。",
                    ctaLabel = "浏览模板",
                    onCta = onBrowseTemplates,
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The iteration order of grouped decides the order of the sections on screen.
                    for ((vertical, rows) in uiState.grouped) {
                        // LazyColumn keys must be unique across all items. The h- prefix separates
                        // header keys from row keys, which are thread ids.
                        item(key = "h-$vertical", contentType = "header") {
                            Text(
                                text = vertical,
                                color = Zhen.ink3,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                            )
                        }
                        for (item in rows) {
                            // Keying rows by thread id keeps each row's composition tied to its
                            // thread when the list reorders. contentType lets headers and rows
                            // reuse only compositions of their own kind.
                            item(key = item.thread.id, contentType = "row") {
                                // The remembered lambda keeps the same instance across
                                // recompositions until the callback or the item changes, so
                                // ProjectRow receives a stable onClick.
                                ProjectRow(item, remember(onOpenProject, item) { { onOpenProject(item) } })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one glass card that is clickable over its whole area. It holds an optional wizard badge, a
 * title of up to two lines, a status and time line, and a trailing chevron.
 */
@Composable
private fun ProjectRow(item: ProjectItem, onClick: () -> Unit) {
    // Padding comes after clickable, so the 16dp inset is inside the touch area and the whole card
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 向导类项目显示黑底圆形的树形图标
        if (item.isWizard) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(Zhen.circleShape)
                    .background(Zhen.black),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.AccountTree,
                    contentDescription = null,
                    tint = Zhen.white,
                    modifier = Modifier.size(19.dp),
                )
            }
        }
        // weight(1f) gives the text column all remaining width, which keeps the chevron pinned to
        // the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.thread.title,
                color = Zhen.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
            Spacer(Modifier.height(3.dp))
            // The status label and relative time are joined with a middle dot, giving a line such
            // as status · time.
            Text(
                text = "${item.statusLabel} · ${item.relativeTime}",
                color = Zhen.ink3,
                fontSize = 12.5.sp,
            )
        }
        Text("›", color = Zhen.ink3, fontSize = 18.sp)
    }
}
