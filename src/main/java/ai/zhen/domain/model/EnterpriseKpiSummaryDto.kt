/*
 * Holds four integer counts, each defaulting to zero when the field is absent during decoding.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseKpiSummaryDto(
    val tracked: Int = 0,
    val onTrack: Int = 0,
    val offTrack: Int = 0,
    val noReading: Int = 0,
)
