package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `content.delta` — a text delta for a turn in a thread. */
@Serializable
@SerialName("content.delta")
data class ContentDeltaEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
    val delta: String,
) : SseEvent
