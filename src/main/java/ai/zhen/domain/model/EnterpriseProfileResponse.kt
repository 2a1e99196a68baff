package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** Response wrapper for enterprise profile. */
@Serializable
data class EnterpriseProfileResponse(
    val profile: EnterpriseProfileDto? = null
)
