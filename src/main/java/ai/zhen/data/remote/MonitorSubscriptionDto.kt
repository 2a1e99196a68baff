/*
 * Holds one subscription's scan timing, error state and failure count as a value that kotlinx
 * serialization can encode and decode.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves out any key; a new value
 * starts with active true and failCount zero.
 */
@Serializable
data class MonitorSubscriptionDto(
    val id: String = "",
    val companyName: String = "",
    val creditCode: String? = null,
    val companyId: String = "",
    val createdAt: String = "",
    val active: Boolean = true,
    val lastScanAt: String? = null,
    val lastChangeAt: String? = null,
    val lastError: String? = null,
    val failCount: Int = 0,
    val nextScanAt: String = "",
)
