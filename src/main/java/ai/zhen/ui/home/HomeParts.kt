/*
 * Holds small home-screen pieces: the tab and quick-action types, the top bar, the today reminder
 * card, the drawer wrapper, and a helper that attaches a shared file. The composables only draw
 * and report taps through their callbacks. importSharedUri is the one piece that reads data and
 * passes it to the home view model.
 */
package ai.zhen.ui.home

import ai.zhen.data.remote.IntentDigestDto
import ai.zhen.ui.common.CircleIconButton
import ai.zhen.ui.common.readPickedFile
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.shell.DrawerActions
import ai.zhen.ui.shell.ShellState
import ai.zhen.ui.shell.ZhenDrawer
import ai.zhen.ui.theme.Zhen
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The two pages of home, switched by the bottom nav. */
enum class HomeTab { Workbench, Assistant }

/** A quick-start row: its icon, label, and the opening prompt sent to a new chat. */
data class QuickAction(val icon: ImageVector, val label: String, val seed: String)

/** Home's top bar: drawer menu, the title (the app's name when null) and new chat. */
@Composable
fun HomeTopBar(title: String?, onMenu: () -> Unit, onNewChat: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        CircleIconButton(Icons.Filled.Menu, "菜单", onMenu)
        Spacer(Modifier.width(12.dp))
        // The title takes the spare width between the two round buttons and is cut to one line
        // with an ellipsis.
        Text(
            title ?: "云帆助手", color = Zhen.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        CircleIconButton(Icons.Outlined.Edit, "新对话", onNewChat)
    }
}

/** Today's intent digest (the latest one); tapping opens the reminders screen. */
@Composable
fun TodayReminderCard(digest: IntentDigestDto?, onOpenIntent: () -> Unit) {
    // clickable is placed before padding so the whole card, padding included, takes the tap.
    Column(
        Modifier
            .fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .clickable(onClick = onOpenIntent)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.NotificationsActive, null, Modifier.size(18.dp), tint = Zhen.seal)
            Spacer(Modifier.width(8.dp))
            Text("今日提醒", color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The clue count appears only when a digest exists, while the › mark is always shown.
            if (digest != null) Text("${digest.signalCount} 条线索", color = Zhen.ink3, fontSize = 12.sp)
            Text("  ›", color = Zhen.ink3, fontSize = 16.sp)
        }
        Spacer(Modifier.height(8.dp))
        // A null digest and a blank digest text both lead to the placeholder below, drawn in the
        // lighter ink3 colour.
        val text = digest?.digest?.takeIf { it.isNotBlank() }
        Text(
            text ?: "还没有提醒。开启主动提醒后，系统会按你授权的信号整理今天要做的事。",
            color = if (text != null) Zhen.ink2 else Zhen.ink3, fontSize = 13.sp, lineHeight = 20.sp,
            maxLines = 4, overflow = TextOverflow.Ellipsis,
        )
        // At most three action labels are shown, joined with dots. A null or empty action list
        // leaves out both the line and its spacer.
        digest?.actions?.takeIf { it.isNotEmpty() }?.let { actions ->
            Spacer(Modifier.height(8.dp))
            Text(actions.take(3).joinToString(" · ") { it.label }, color = Zhen.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** Home's drawer content: the shared [ZhenDrawer]. */
@Composable
fun shellDrawerContent(state: ShellState, actions: DrawerActions) = ZhenDrawer(state = state, actions = actions)

/** Reads a file shared into the app (blocking; call off the main thread) into a composer attachment. */
fun importSharedUri(context: Context, uri: Uri, viewModel: HomeViewModel) {
    // A file that readPickedFile cannot read gives null, and the function returns without
    // attaching anything or reporting an error.
    val picked = readPickedFile(context, uri) ?: return
    // The URI is passed together with the bytes, so the attachment carries both the content and
    // its source.
    viewModel.attach(picked.name, picked.mimeType, uri, picked.bytes)
}
