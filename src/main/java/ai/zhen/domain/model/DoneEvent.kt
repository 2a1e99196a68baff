/*
 * Serializable server-sent event that carries thread and turn ids plus an optional sequence
 * number.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded polymorphically as SseEvent, the type discriminator value "done" selects this
 * class.
 */
@Serializable
@SerialName("done")
data class DoneEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
) : SseEvent
