/*
 * Holds a yes-or-no answer for the approval named by approvalId as a serializable Item, with an
 * optional reason.
 */
package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When an Item is serialized polymorphically, approval_response is the name that marks this
 * subtype, and reason may be absent because it defaults to null.
 */
@Serializable
@SerialName("approval_response")
data class ApprovalResponseItem(
    override val id: String,
    override val turnId: String,
    override val threadId: String,
    override val seq: Long,
    override val createdAt: String,
    val approvalId: String,
    val approved: Boolean,
    val reason: String? = null
) : Item
