package ai.zhen.data.remote

import kotlinx.serialization.Serializable

/**
 * One intent digest. Every field is optional in the payload and falls back
 * to its default when absent.
 */
@Serializable
data class IntentDigestDto(
    val digest: String = "",
    val signalCount: Int = 0,
    val analyzedAt: String = "",
    val id: String? = null,
    val analyzedIds: List<String> = emptyList(),
    val actions: List<IntentActionDto> = emptyList(),
)
