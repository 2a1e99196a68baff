/*
 * Serializable Item holding one assistant reply within a turn of a thread.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When Items are decoded polymorphically, the assistant_message tag selects this type, and missing
 * content becomes empty text.
 */
@Serializable
@SerialName("assistant_message")
data class AssistantMessageItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val content: String = "",
    val model: String? = null,
    val reasoning: String? = null,
) : Item
