/*
 * Serializable metric record where key and label must be present, and any missing field takes its
 * default, with value becoming null.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashMetricValue(
    val key: String,
    val label: String,
    val unit: String = "",
    val value: Double? = null,
    val display: String = "",
    val direction: String = "",
)
