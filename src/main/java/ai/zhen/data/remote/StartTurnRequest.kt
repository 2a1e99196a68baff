/*
 * Serializable request body for starting a turn: required message text plus optional attachments,
 * model, approval and memory modes, each null by default.
 */
package ai.zhen.data.remote

import ai.zhen.domain.model.Attachment
import kotlinx.serialization.Serializable

@Serializable
data class StartTurnRequest(
    val content: String,
    val attachments: List<Attachment>? = null,
    val model: String? = null,
    val approvalMode: String? = null,
    val memoryMode: String? = null,
)
