package ai.zhen.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Subtypes are picked by the JSON "type" field.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed interface SseEvent {
    val seq: Long?
}
