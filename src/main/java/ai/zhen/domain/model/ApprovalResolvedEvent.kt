package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Approval resolved. [seq] is nullable. */
@Serializable @SerialName("approval.resolved")
data class ApprovalResolvedEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
    val approvalId: String,
    val approved: Boolean,
) : SseEvent
