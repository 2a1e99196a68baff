/*
 * Serializable step tallies; every count defaults to zero, so any missing field decodes as 0.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseStepCountsDto(
    val total: Int = 0,
    val completed: Int = 0,
    val inProgress: Int = 0,
    val blocked: Int = 0,
    val pending: Int = 0,
)
