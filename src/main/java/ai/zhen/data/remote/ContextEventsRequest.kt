/*
 * Wraps a list of context signal DTOs as a kotlinx-serializable request body.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ContextEventsRequest(
    val signals: List<ContextSignalDto>,
)
