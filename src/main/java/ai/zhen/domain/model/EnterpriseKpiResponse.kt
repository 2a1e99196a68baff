/*
 * Wraps a single EnterpriseKpiDto under a "kpi" field for kotlinx.serialization; the field is
 * required when decoding.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseKpiResponse(
    val kpi: EnterpriseKpiDto,
)
