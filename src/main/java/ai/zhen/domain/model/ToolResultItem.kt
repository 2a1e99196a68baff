/*
 * Serializable Item recording one tool result, tied to its call by toolCallId.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing on decode; tool_result names this type in polymorphic Item data.
 */
@Serializable
@SerialName("tool_result")
public data class ToolResultItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val toolCallId: String,
    val output: String = "",
    val isError: Boolean? = null,
    val notice: Boolean? = null,
    val durationMs: Long? = null,
    val mutations: List<FileMutation>? = null,
    val card: ToolCard? = null,
) : Item
