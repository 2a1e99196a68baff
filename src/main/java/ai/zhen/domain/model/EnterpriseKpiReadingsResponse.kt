package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** A KPI's readings; a missing list decodes as empty. */
@Serializable
data class EnterpriseKpiReadingsResponse(
    val readings: List<EnterpriseKpiReadingDto> = emptyList(),
)
