package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** Approves or rejects a pending tool call. */
@Serializable
data class ApprovalResolveRequest(
    val approved: Boolean,
)
