package ai.zhen.ui.home

import ai.zhen.domain.model.EnterpriseKpiSummaryDto
import ai.zhen.domain.model.EnterpriseProjectProgressDto
import ai.zhen.ui.common.zhenGlass
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Enterprise today section: the status report helper and the KPI glance card.
// Members used here but declared elsewhere in the file:
//   SectionTitle(title: String, count: Int, modifier: Modifier)
//   EvidenceMetric(label: String, value: Int, color: Color)
private fun reportStatus(
    onStatus: (String, String) -> Unit,
    progress: EnterpriseProjectProgressDto,
    status: String,
) = onStatus(progress.project.id, status)

/**
 * Shows the title and a four-column card straight from one summary; counts appear exactly as the
 * summary holds them.
 */
@Composable
private fun KpiGlance(
    summary: EnterpriseKpiSummaryDto,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies only to the title; the card row starts from a fresh Modifier.
    SectionTitle("关键指标", summary.tracked, modifier)
    Row(
        modifier = Modifier.fillMaxWidth().zhenGlass(Zhen.cardShape, Zhen.glassStrong).padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        EvidenceMetric("向好", summary.onTrack, Zhen.success)
        EvidenceMetric("落后", summary.offTrack, Zhen.danger)
        EvidenceMetric("待录入", summary.noReading, Zhen.ink3)
        // The tracked total appears both here and as the title count, so the two always match.
        EvidenceMetric("追踪中", summary.tracked, Zhen.ink)
    }
}
