package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** Response wrapper for plan item list. */
@Serializable
data class EnterprisePlanResponse(
    val planItems: List<EnterprisePlanItemDto> = emptyList()
)
