/*
 * Describes a serializable KPI update request whose five fields are all optional.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding accept input that omits any field.
 */
@Serializable
data class UpdateKpiRequest(
    val current: Double? = null,
    val target: Double? = null,
    val baseline: Double? = null,
    val baselineNote: String? = null,
    val source: String? = null
)
