package ai.zhen.ui.home

import ai.zhen.domain.model.EnterpriseDecisionDto
import ai.zhen.domain.model.EnterpriseProjectProgressDto
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DecisionCard(
    decision: EnterpriseDecisionDto,
    acting: Boolean,
    onAction: (String, String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
            .padding(16.dp),
    ) {
        Text(
            text = decision.title,
            color = Zhen.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // listOfNotNull drops a null role label or subtitle, so no stray separator remains; if
        // both are null the line is empty.
        Text(
            text = listOfNotNull(
                roleLabel(decision.owner_role),
                decision.subtitle,
            ).joinToString(" · "),
            color = Zhen.ink3,
            fontSize = 12.sp,
        )
        decision.reason?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = Zhen.ink2, fontSize = 12.sp)
        }
        Spacer(Modifier.height(7.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            // All three actions are disabled while acting, so a decision can't receive a second
            // action until the first settles.
            TextButton(
                onClick = { onAction(decision.id, "request_material") },
                enabled = !acting,
                modifier = Modifier.weight(1f),
            ) {
                Text("补材料", color = Zhen.ink, maxLines = 1)
            }
            TextButton(
                onClick = { onAction(decision.id, "reject") },
                enabled = !acting,
                modifier = Modifier.weight(1f),
            ) {
                Text("驳回", color = Zhen.ink)
            }
            TextButton(
                onClick = { onAction(decision.id, "approve") },
                enabled = !acting,
                modifier = Modifier.weight(1.2f),
            ) {
                Text("通过", color = Zhen.danger)
            }
        }
    }
}

@Composable
private fun ProjectProgressCard(
    progress: EnterpriseProjectProgressDto,
    acting: Boolean,
    canManage: Boolean,
    onStatus: (String, String) -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zhenGlass(shape = Zhen.cardShape, color = Zhen.glassStrong)
            .clickable(onClick = onOpen)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                progress.project.title,
                modifier = Modifier.weight(1f),
                color = Zhen.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(projectStatus(progress.project.status), color = Zhen.ink3, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text("›", color = Zhen.ink3, fontSize = 16.sp)
        }
        Spacer(Modifier.height(10.dp))
        val percent = progress.progressPercent
        // A null percent replaces the bar and count line with a placeholder, so neither count set
        // is shown.
        if (percent == null) {
            Text("尚未建立执行计划或步骤", color = Zhen.ink3, fontSize = 12.sp)
        } else {
            LinearProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(99.dp)),
                color = Zhen.ink,
                trackColor = Zhen.pill,
            )
            Spacer(Modifier.height(7.dp))
            // Explicit step counts take precedence once any step exists; the plan-item tally is
            // only the fallback when the step total is zero.
            Text(
                if (progress.stepCounts.total > 0) {
                    "明确步骤完成 $percent% · ${progress.stepCounts.completed}/${progress.stepCounts.total}"
                } else {
                    "计划完成 $percent% · ${progress.planCounts.done}/${progress.planCounts.total} 项"
                },
                color = Zhen.ink3,
                fontSize = 12.sp,
            )
        }
        // Shown independently of the percent branch, so blocked steps appear even when no percent
        // exists.
        if (progress.stepCounts.blocked > 0) {
            Spacer(Modifier.height(5.dp))
            Text(
                "${progress.stepCounts.blocked} 个步骤受阻",
                color = Zhen.danger,
                fontSize = 12.sp,
            )
        }
        if (canManage) {
            Spacer(Modifier.height(7.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair's status is sent with the project id; archived is drawn muted.
                projectActions(progress.project.status).forEach { (status, label) ->
                    TextButton(
                        onClick = { onStatus(progress.project.id, status) },
                        enabled = !acting,
                    ) {
                        Text(
                            label,
                            color = if (status == "archived") Zhen.ink3 else Zhen.ink,
                        )
                    }
                }
            }
        }
    }
}
