/*
 * Renders UpdateController's state as up to two alert dialogs: one for an available release and
 * one for a check notice. Every dismiss path, including tapping outside a dialog, calls
 * controller.dismiss, which clears the state and so removes the dialog on the next recomposition.
 */
package ai.zhen.ui.update

import ai.zhen.ui.common.MarkdownText
import ai.zhen.ui.common.ZhenTextButton
import ai.zhen.ui.common.cards.openUrl
import ai.zhen.ui.theme.Zhen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Shows [controller]'s newer release with its notes and download link, or its check notice. */
@Composable
fun UpdateDialogHost(controller: UpdateController) {
    // The flow is collected only while the lifecycle is at least STARTED, so state emitted in the
    // background appears on return.
    val state by controller.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Blank notes drop the text slot entirely. Without a download URL there is a single "知道了"
    // button. With one, "立即更新" dismisses before opening the URL, so the dialog is gone when the
    // user returns, and "稍后" becomes the dismiss button.
    state.available?.let { m ->
        AlertDialog(
            onDismissRequest = controller::dismiss,
            containerColor = Zhen.white,
            title = { Text("发现新版本 v${m.versionName}", color = Zhen.ink, fontWeight = FontWeight.SemiBold) },
            text = if (m.notes.isBlank()) null else ({ MarkdownText(m.notes) }),
            confirmButton = {
                val url = m.downloadUrl
                if (url.isNullOrBlank()) ZhenTextButton("知道了", onClick = controller::dismiss)
                else ZhenTextButton("立即更新", onClick = { controller.dismiss(); openUrl(context, url) })
            },
            dismissButton = { if (!m.downloadUrl.isNullOrBlank()) ZhenTextButton("稍后", onClick = controller::dismiss) },
        )
    }
    // The notice dialog has only one acknowledge button. If both fields were set, both dialogs
    // would be composed, since the two blocks are independent.
    state.notice?.let { notice ->
        AlertDialog(
            onDismissRequest = controller::dismiss,
            containerColor = Zhen.white,
            title = { Text("检查更新", color = Zhen.ink, fontWeight = FontWeight.SemiBold) },
            text = { Text(notice, color = Zhen.ink2) },
            confirmButton = { ZhenTextButton("好的", onClick = controller::dismiss) },
        )
    }
}
