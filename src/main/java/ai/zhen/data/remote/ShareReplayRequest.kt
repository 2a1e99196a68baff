package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** Shares a thread's replay; a null [turnId] shares the whole thread. */
@Serializable
data class ShareReplayRequest(
    val threadId: String,
    val turnId: String? = null,
)
