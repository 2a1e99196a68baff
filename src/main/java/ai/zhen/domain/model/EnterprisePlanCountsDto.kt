/*
 * Serializable pair of total and done counts, each defaulting to zero when missing from the input.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterprisePlanCountsDto(
    val total: Int = 0,
    val done: Int = 0
)
