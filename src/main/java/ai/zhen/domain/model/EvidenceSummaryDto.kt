/*
 * Serializable counts of evidence by status; any field absent when decoding defaults to zero.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceSummaryDto(
    val missing: Int = 0,
    val unverified: Int = 0,
    val verified: Int = 0,
    val rejected: Int = 0,
)
