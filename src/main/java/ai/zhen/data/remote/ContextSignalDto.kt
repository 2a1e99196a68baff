package ai.zhen.data.remote

import kotlinx.serialization.Serializable

// A single context signal; title and occurredAt are optional.
@Serializable
data class ContextSignalDto(
    val kind: String,
    val source: String,
    val text: String,
    val title: String? = null,
    val occurredAt: String? = null,
)
