package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** The public link of a shared replay. */
@Serializable
data class ShareReplayResponse(
    val url: String,
)
