package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** One recorded value of a KPI, newest readings give its trend. */
@Serializable
data class EnterpriseKpiReadingDto(
    val id: String,
    val kpiId: String = "",
    val value: Double,
    val note: String? = null,
    val recordedAt: String = "",
)
