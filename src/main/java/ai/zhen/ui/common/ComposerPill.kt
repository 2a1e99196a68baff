package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 输入胶囊：附件条 + 添加附件 / 智能体入口 + 多行输入框 + 发送（运行中且输入为空时为停止）。
 * [restore] 非空时填回输入框（如发送失败的草稿），随后调用 [onRestoreConsumed]。
 * 有附件在上传、或 [busy] 时不能发送；只有已上传的附件而无文字时也可发送。
 */
@Composable
fun ComposerPill(
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "问点什么…",
    running: Boolean = false,
    onStop: () -> Unit = {},
    busy: Boolean = false,
    attachments: List<PendingAttachment> = emptyList(),
    onAddAttachment: (() -> Unit)? = null,
    onRemoveAttachment: ((String) -> Unit)? = null,
    onOpenAgents: (() -> Unit)? = null,
    restore: String? = null,
    onRestoreConsumed: () -> Unit = {},
    windowInsets: WindowInsets = WindowInsets(0, 0, 0, 0),
) {
    var text by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(restore) {
        if (restore != null) { text = restore; onRestoreConsumed() }
    }
    val canSend = !busy && attachments.none { it.uploading } &&
        (text.isNotBlank() || attachments.any { it.isReady() })

    Column(modifier.fillMaxWidth().windowInsetsPadding(windowInsets).padding(horizontal = 12.dp, vertical = 8.dp)) {
        AttachmentStrip(attachments, Modifier.padding(bottom = 8.dp), onRemoveAttachment)
        Row(
            Modifier.fillMaxWidth().zhenGlass(RoundedCornerShape(24.dp), Zhen.glassStrong).padding(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            if (onAddAttachment != null) CircleIconButton(Icons.Filled.Add, "添加附件", onAddAttachment, size = 36, containerColor = Zhen.pill)
            if (onOpenAgents != null) {
                CircleIconButton(Icons.Outlined.GridView, "智能体", onOpenAgents, Modifier.padding(start = 6.dp), size = 36, containerColor = Zhen.pill)
            }
            Box(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 8.dp)) {
                if (text.isEmpty()) Text(placeholder, color = Zhen.place, fontSize = 15.sp)
                BasicTextField(
                    value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Zhen.ink, fontSize = 15.sp, lineHeight = 21.sp),
                    cursorBrush = SolidColor(Zhen.ink),
                    maxLines = 6,
                )
            }
            when {
                busy -> Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Zhen.ink, strokeWidth = 2.dp)
                }
                running && text.isBlank() -> CircleIconButton(Icons.Filled.Stop, "停止", onStop, size = 36, containerColor = Zhen.ink, tint = Zhen.white)
                else -> CircleIconButton(
                    Icons.Filled.ArrowUpward, "发送",
                    { if (canSend) { onSend(text.trim()); text = "" } },
                    size = 36,
                    containerColor = if (canSend) Zhen.ink else Zhen.pill,
                    tint = if (canSend) Zhen.white else Zhen.ink4,
                )
            }
        }
    }
}
