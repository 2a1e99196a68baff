package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** Recognized text of an uploaded recording. */
@Serializable
data class AsrResponse(
    val text: String = "",
)
