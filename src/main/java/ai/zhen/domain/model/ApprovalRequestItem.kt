/*
 * Holds a tool call awaiting approval, with the shared Item fields plus a tool name, optional
 * arguments, a reason and file mutations.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When encoded or decoded polymorphically as Item, "approval_request" is this class's type
 * discriminator; fields with defaults may be absent from the input.
 */
@Serializable
@SerialName("approval_request")
data class ApprovalRequestItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val approvalId: String,
    val toolName: String,
    val toolArgs: JsonObject? = null,
    val reason: String = "",
    val mutations: List<FileMutation>? = null
) : Item
