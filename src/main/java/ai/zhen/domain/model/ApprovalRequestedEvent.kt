package ai.zhen.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 需要审批的工具调用 */
@Serializable
@SerialName("approval.requested")
data class ApprovalRequestedEvent(
    override val seq: Long? = null,
    val threadId: String,
    val turnId: String,
    val approvalId: String,
    val toolName: String,
    val toolArgs: JsonObject? = null,
    val reason: String = "",
    /** 将会写盘的变更预览 */
    val mutations: List<FileMutation>? = null,
) : SseEvent
