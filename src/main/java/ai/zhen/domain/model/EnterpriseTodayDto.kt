/*
 * Bundles one enterprise's daily view for serialization: its decisions, project progress, latest
 * deliverables, evidence, risks, KPIs and cash runway.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Only enterprise is required; the other fields fall back to their defaults when they are absent
 * from decoded input.
 */
@Serializable
data class EnterpriseTodayDto(
    val enterprise: EnterpriseDto,
    val profile: EnterpriseProfileDto? = null,
    val actionableDecisions: List<EnterpriseDecisionDto> = emptyList(),
    val projects: List<EnterpriseProjectProgressDto> = emptyList(),
    val latestDeliverables: List<DeliverableVersionDto> = emptyList(),
    val evidenceSummary: EvidenceSummaryDto = EvidenceSummaryDto(),
    val risks: List<EnterpriseRiskSignalDto> = emptyList(),
    val kpiSummary: EnterpriseKpiSummaryDto = EnterpriseKpiSummaryDto(),
    val cashflow: CashRunwaySnapshot? = null,
    val generatedAt: String = ""
)
