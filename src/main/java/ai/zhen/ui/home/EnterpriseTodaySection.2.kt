package ai.zhen.ui.home

import ai.zhen.domain.model.EnterpriseMembershipDto
import ai.zhen.domain.model.EnterpriseProjectProgressDto
import ai.zhen.domain.model.EnterpriseTodayDto
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the file holds the click handlers used by the enterprise
// today section, which move focus to a card or open a profile or project,
// and the FiveQRow row that shows a label, a value and an optional status pill.

private fun selectEnterpriseMembership(
    onSelectEnterprise: (String) -> Unit,
    membership: EnterpriseMembershipDto,
) {
    onSelectEnterprise(membership.enterprise.id)
}

/**
 * Only the id of the nested enterprise reaches the callback, not the today record itself.
 */
private fun openEnterpriseProfile(onOpenProfile: (String) -> Unit, today: EnterpriseTodayDto) {
    onOpenProfile(today.enterprise.id)
}

/**
 * bringIntoView suspends, so the non-suspending click handler starts it in scope, and the scroll
 * is cancelled if that scope ends first.
 */
private fun launchDecisionsScroll(scope: CoroutineScope, reqDecisions: BringIntoViewRequester) {
    scope.launch { reqDecisions.bringIntoView() }
}

private fun launchRisksScroll(scope: CoroutineScope, reqRisks: BringIntoViewRequester) {
    scope.launch { reqRisks.bringIntoView() }
}

private fun launchKpiScroll(scope: CoroutineScope, reqKpi: BringIntoViewRequester) {
    scope.launch { reqKpi.bringIntoView() }
}

private fun launchProjectsScroll(scope: CoroutineScope, reqProjects: BringIntoViewRequester) {
    scope.launch { reqProjects.bringIntoView() }
}

private fun launchDeliverablesScroll(scope: CoroutineScope, reqDeliv: BringIntoViewRequester) {
    scope.launch { reqDeliv.bringIntoView() }
}

private fun openProjectFromProgress(
    onOpenProject: (String, String) -> Unit,
    project: EnterpriseProjectProgressDto,
) {
    onOpenProject(project.project.id, project.project.title)
}

@Composable
private fun FiveQRow(
    label: String,
    value: String,
    status: String?,
    alert: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all spare width, which pushes the status, value and chevron
        // against the right edge.
        Text(label, Modifier.weight(1f), color = Zhen.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (status != null) {
            // The 999.dp corner radius is larger than any pill height, so the ends come out fully
            // round whatever the text size. alert only changes this pill's colours, so with a null
            // status it has no visible effect.
            Text(
                status,
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (alert) Zhen.dangerBg else Zhen.pill)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = if (alert) Zhen.danger else Zhen.ink2,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // This gap comes only with a pill, so a row without status has no extra space before
            // the value.
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(value, color = Zhen.ink2, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(6.dp))
        Text("›", color = Zhen.ink3, fontSize = 16.sp)
    }
}
