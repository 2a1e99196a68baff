/*
 * Holds one project with its thread, step and plan counts, optional progress percentage and latest
 * activity time; only project is required when decoding, since every other field has a default.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseProjectProgressDto(
    val project: EnterpriseProjectDto,
    val threadCount: Int = 0,
    val stepCounts: EnterpriseStepCountsDto = EnterpriseStepCountsDto(),
    val progressPercent: Int? = null,
    val planCounts: EnterprisePlanCountsDto = EnterprisePlanCountsDto(),
    val latestActivityAt: String = "",
)
