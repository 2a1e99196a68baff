/*
 * Serializable wrapper for monitor subscription DTOs; a missing list decodes as empty.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MonitorSubscriptionsResponse(
    val subscriptions: List<MonitorSubscriptionDto> = emptyList(),
)
