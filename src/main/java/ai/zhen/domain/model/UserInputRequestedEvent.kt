/*
 * Event asking the user for input on a thread turn, with a prompt and optional choices.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded as an SseEvent under the "user_input.requested" tag; a missing seq, options or inputType
 * becomes null.
 */
@Serializable
@SerialName("user_input.requested")
data class UserInputRequestedEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
    val inputId: String,
    val prompt: String,
    val options: List<InputOption>? = null,
    val inputType: String? = null,
) : SseEvent
