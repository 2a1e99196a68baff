package ai.zhen.ui.home

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Small metric readout and the status-to-label and action lookups used by the
// enterprise home cards.

@Composable
private fun EvidenceMetric(label: String, value: Int, color: Color) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text(text = value.toString(), color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Text(text = label, color = Zhen.ink3, fontSize = 11.sp)
  }
}

/**
 * Any status not listed here, including "planning" itself, falls through to the planning label.
 */
private fun projectStatus(status: String): String = when (status) {
  "active" -> "进行中"
  "blocked" -> "受阻"
  "completed" -> "已完成"
  "archived" -> "已归档"
  else -> "规划中"
}

/**
 * Any value not listed shows as not yet entered.
 */
private fun cashStatusLabel(status: String): String = when (status) {
  "healthy" -> "健康"
  "watch" -> "关注"
  "warn" -> "预警"
  "critical" -> "危险"
  else -> "待录入"
}

private fun deliverableStatus(status: String): String = when (status) {
  "approved" -> "已批准"
  "review" -> "待审阅"
  "superseded" -> "已替代"
  else -> "草稿"
}

/**
 * Each pair holds the target status, then its button label. Archived can only go back to planning.
 * An unrecognised status gets no actions, although projectStatus still labels it as planning.
 */
private fun projectActions(status: String): List<Pair<String, String>> = when (status) {
  "planning" -> listOf("active" to "启动", "archived" to "归档")
  "active" -> listOf("blocked" to "标记受阻", "completed" to "完成", "archived" to "归档")
  "blocked" -> listOf("active" to "恢复", "archived" to "归档")
  "completed" -> listOf("active" to "重新开启", "archived" to "归档")
  "archived" -> listOf("planning" to "恢复规划")
  else -> emptyList()
}
