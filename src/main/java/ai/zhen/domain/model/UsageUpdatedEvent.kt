/*
 * Stream event with serial name usage.updated; seq and usage are both optional, and usage stays
 * untyped JSON.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("usage.updated")
data class UsageUpdatedEvent(
    override val seq: Long? = null,
    val usage: JsonObject? = null
) : SseEvent
