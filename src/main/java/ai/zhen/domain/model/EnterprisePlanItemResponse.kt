package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** Response wrapping a single enterprise plan item. */
@Serializable
data class EnterprisePlanItemResponse(
    val planItem: EnterprisePlanItemDto
)
