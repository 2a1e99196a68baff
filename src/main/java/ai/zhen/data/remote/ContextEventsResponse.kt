/*
 * Decodes two counts and an id list; absent fields default to zero or empty.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ContextEventsResponse(
    val accepted: Int = 0,
    val rejected: Int = 0,
    val ids: List<String> = emptyList(),
)
