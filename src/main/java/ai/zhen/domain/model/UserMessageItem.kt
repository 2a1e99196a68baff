/*
 * Holds one user-sent message as a serializable Item: its text content plus an optional
 * attachments list.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sets "user_message" as the type discriminator value when Item is serialized polymorphically.
 */
@SerialName("user_message")
@Serializable
data class UserMessageItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val content: String,
    val attachments: List<Attachment>? = null,
) : Item
