/*
 * Holds one enterprise KPI as a serializable record: its baseline, an optional target, and the
 * latest value with its timestamp, direction and source.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent; id, enterpriseId, name, unit, baseline and
 * direction have no default, so input must supply them.
 */
@Serializable
data class EnterpriseKpiDto(
    val id: String,
    val enterpriseId: String,
    val projectId: String = "",
    val name: String,
    val unit: String,
    val baseline: Double,
    val baselineNote: String? = null,
    val target: Double? = null,
    val current: Double? = null,
    val currentAt: String? = null,
    val direction: String,
    val source: String? = null,
    val updatedAt: String = ""
)
