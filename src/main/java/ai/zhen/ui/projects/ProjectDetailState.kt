package ai.zhen.ui.projects

import ai.zhen.domain.model.DeliverableVersionDto
import ai.zhen.domain.model.EnterpriseDecisionDto
import ai.zhen.domain.model.EnterpriseKpiDto
import ai.zhen.domain.model.EnterpriseKpiReadingDto
import ai.zhen.domain.model.EnterprisePlanItemDto
import ai.zhen.domain.model.EnterpriseProjectProgressDto

/** Pure presentation state for project detail. */
data class ProjectDetailState(
    val title: String = "",
    val progress: EnterpriseProjectProgressDto? = null,
    val kpis: List<EnterpriseKpiDto> = emptyList(),
    val kpiReadings: Map<String, List<EnterpriseKpiReadingDto>> = emptyMap(),
    val plan: List<EnterprisePlanItemDto> = emptyList(),
    val deliverables: List<DeliverableVersionDto> = emptyList(),
    val pendingDecisions: List<EnterpriseDecisionDto> = emptyList(),
    val resolvedDecisions: List<EnterpriseDecisionDto> = emptyList(),
    val loading: Boolean = true,
    val busyItemId: String? = null,
    val error: String? = null,
)
