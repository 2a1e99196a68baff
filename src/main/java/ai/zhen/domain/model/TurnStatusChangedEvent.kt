package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status change of a turn, received as an SSE event of type
 * `turn.status_changed`.
 */
@Serializable
@SerialName("turn.status_changed")
data class TurnStatusChangedEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
    val status: String,
) : SseEvent
