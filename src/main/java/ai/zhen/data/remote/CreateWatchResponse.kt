/*
 * Serializable watch-creation response whose subscription falls back to null when the field is
 * missing.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateWatchResponse(
    val subscription: MonitorSubscriptionDto? = null
)
