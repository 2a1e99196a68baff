package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stream-level error event. */
@SerialName("error")
@Serializable
data class ErrorEvent(
    override val seq: Long? = null,
    val threadId: String? = null,
    val turnId: String? = null,
    val code: String = "error",
    val message: String = "",
) : SseEvent
