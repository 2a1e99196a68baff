package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/** List of intent digests; empty when the payload has none. */
@Serializable
data class IntentDigestsResponse(
    val digests: List<IntentDigestDto> = emptyList(),
)
