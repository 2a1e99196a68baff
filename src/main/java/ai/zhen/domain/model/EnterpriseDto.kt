package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** An enterprise the user belongs to. */
@Serializable
data class EnterpriseDto(
    val id: String,
    val name: String = "",
)
