/*
 * Holds one recorded change to a company fact: its old and new values, source label and time.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts a payload that omits any of these
 * keys.
 */
@Serializable
data class MonitorChangeDto(
    val id: String = "",
    val companyId: String = "",
    val factKey: String = "",
    val label: String = "",
    val oldValue: String = "",
    val newValue: String = "",
    val sourceLabel: String? = null,
    val changedAt: String = ""
)
