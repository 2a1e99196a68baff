package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** A capability pack the server offers, and whether it is enabled. */
@Serializable
data class PackInfo(
    val id: String,
    val name: String = "",
    val description: String = "",
    val enabled: Boolean = false,
)
