/*
 * Records one tool call as an Item that carries its id, turn, thread, sequence number and creation
 * time.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic serialization as Item, "tool_call" is the name that marks this subtype.
 */
@Serializable
@SerialName("tool_call")
data class ToolCallItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val toolCallId: String,
    val function: ToolCallFunction,
) : Item
