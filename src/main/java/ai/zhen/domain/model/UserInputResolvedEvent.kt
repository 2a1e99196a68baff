package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `user_input.resolved` SSE 事件。
 */
@Serializable
@SerialName("user_input.resolved")
public data class UserInputResolvedEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
    val inputId: String,
    val value: String,
) : SseEvent
