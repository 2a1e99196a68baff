/*
 * Lays out the chat top bar row: a menu button that opens the drawer, a centered single-line
 * title, and two 36-size buttons for a new chat and for deliverables. Only the menu click needs
 * the passed coroutine scope; the other buttons forward the given callbacks directly.
 */
package ai.zhen.ui.chat

import ai.zhen.domain.ThreadUiState
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.shell.DrawerActions
import ai.zhen.ui.theme.Zhen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 顶栏：菜单按钮 + 标题 + 「新对话 / 成果（更多）」。 */
@Composable
private fun RowScope.ChatTopBarContent(
    drawerState: DrawerState,
    uiState: State<ThreadUiState>,
    title: String,
    scope: CoroutineScope,
    drawerActions: DrawerActions,
    onOpenDeliverables: () -> Unit,
) {
    // DrawerState.open suspends until the drawer animation finishes, so it is launched in the
    // scope instead of being called in the click handler.
    CircleIconButton(
        icon = Icons.Filled.Menu,
        contentDescription = "菜单",
        onClick = { scope.launch { drawerState.open() } },
    )
    // The title falls back in order: the thread title if not blank, then the title parameter if
    // not blank, then 对话. Weight 1f gives the text the leftover width so the buttons keep their
    // size.
    Text(
        text = uiState.value.title?.takeIf { it.isNotBlank() } ?: title.ifBlank { "对话" },
        modifier = Modifier.weight(1f),
        color = Zhen.ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    CircleIconButton(icon = Icons.Outlined.Edit, contentDescription = "新对话", onClick = drawerActions.onNewChat, size = 36)
    CircleIconButton(icon = Icons.Filled.MoreHoriz, contentDescription = "更多", onClick = onOpenDeliverables, size = 36)
}
