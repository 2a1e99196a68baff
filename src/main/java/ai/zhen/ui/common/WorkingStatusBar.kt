/*
 * Shows a spinner and a one-line status under the thread only while a run is active. The wording
 * comes from the same ThreadUiState that the transcript uses.
 */
package ai.zhen.ui.common

import ai.zhen.domain.ThreadUiState
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 运行中的状态条：转圈 + 当前状态；未运行时不占位。 */
@Composable
fun WorkingStatusBar(ui: ThreadUiState, modifier: Modifier = Modifier) {
    // The early return emits nothing, so the bar takes no height when idle.
    if (!ui.isRunning) return
    // The checks run in order. A pending approval, shown either by its object or by the status
    // string, outranks pending input, which outranks streaming. When none applies, the generic
    // label is used.
    val label = when {
        ui.pendingApproval != null || ui.status == "waiting_approval" -> "等待你的批准…"
        ui.pendingUserInput != null || ui.status == "waiting_input" -> "等待你补充信息…"
        ui.streamingText.isNotEmpty() -> "正在回复…"
        else -> "正在处理…"
    }
    Row(
        modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircularProgressIndicator(Modifier.size(14.dp), color = Zhen.ink3, strokeWidth = 2.dp)
        Text(label, color = Zhen.ink3, fontSize = 12.5.sp)
    }
}
