package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `user_input_response` Item — 用户输入的响应行。
 */
@Serializable
@SerialName("user_input_response")
public data class UserInputResponseItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val inputId: String,
    val value: String,
) : Item
