/*
 * Wraps a list of EnterpriseKpiDto under "kpis"; a missing field decodes as an empty list.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseKpisResponse(
    val kpis: List<EnterpriseKpiDto> = emptyList(),
)
