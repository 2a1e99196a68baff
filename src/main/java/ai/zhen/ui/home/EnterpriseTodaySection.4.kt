package ai.zhen.ui.home

import ai.zhen.domain.model.EnterpriseDecisionDto
import ai.zhen.ui.common.ZhenButtonSize
import ai.zhen.ui.common.DestructiveButton
import ai.zhen.ui.common.HairlineDivider
import ai.zhen.ui.common.PrimaryButton
import ai.zhen.ui.common.ZhenTextButton
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card for a single decision: title, question, impact, recommendation, expected returns, risks and
 * evidence state, plus the action buttons when the viewer may act.
 */
@Composable
private fun DecisionCard(
    decision: EnterpriseDecisionDto,
    acting: Boolean,
    canAct: Boolean,
    onAction: (decisionId: String, action: String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .zhenGlass(Zhen.cardShape, Zhen.glassStrong)
            .padding(16.dp),
    ) {
        Text(decision.title, color = Zhen.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(decision.question, color = Zhen.ink, fontSize = 14.sp)
        // A blank impact is treated like null, so no empty label or spacer is drawn.
        decision.impact?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            Text("影响：$it", color = Zhen.ink2, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text("建议：${decision.recommendation}", color = Zhen.ink3, fontSize = 13.sp)

        // Null or blank amounts are dropped. If both are missing, the row and its spacer are
        // skipped.
        val roi = listOfNotNull(
            decision.investment?.takeIf { it.isNotBlank() }?.let { "投入 $it" },
            decision.expectedReturn?.takeIf { it.isNotBlank() }?.let { "预期 $it" },
        )
        if (roi.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(roi.joinToString("  ·  "), color = Zhen.ink2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }

        // Only the first risk is shown, with the total count added when there is more than one. If
        // the first entry is blank, the whole risk line is hidden even when later entries exist.
        decision.risks.firstOrNull()?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            val more = if (decision.risks.size > 1) " 等 ${decision.risks.size} 项" else ""
            Text("风险：$it$more", color = Zhen.amber, fontSize = 12.sp)
        }

        // The amber warning appears only when no evidence ids are bound.
        if (decision.evidenceIds.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("尚无已绑定证据", color = Zhen.amber, fontSize = 12.sp)
        }

        // While acting, all three buttons stay disabled so a decision cannot get a second action
        // before the first finishes. The action strings passed to onAction are the only values
        // this card emits.
        if (canAct) {
            Spacer(Modifier.height(12.dp))
            HairlineDivider()
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ZhenTextButton(
                    label = "补材料",
                    onClick = { onAction(decision.id, "request_materials") },
                    enabled = !acting,
                )
                // The weighted spacer pushes reject and approve to the trailing edge and leaves
                // request-materials alone at the start.
                Spacer(Modifier.weight(1f))
                DestructiveButton(
                    label = "驳回",
                    onClick = { onAction(decision.id, "reject") },
                    enabled = !acting,
                )
                Spacer(Modifier.width(8.dp))
                PrimaryButton(
                    label = "批准",
                    onClick = { onAction(decision.id, "approve") },
                    enabled = !acting,
                    size = ZhenButtonSize.Small,
                )
            }
        } else {
            Spacer(Modifier.height(8.dp))
            Text("等待企业 owner 或复核人处理", color = Zhen.ink3, fontSize = 12.sp)
        }
    }
}
