/*
 * Carries decoded pack data.
 */
package ai.zhen.data.remote

import ai.zhen.domain.model.PackInfo
import kotlinx.serialization.Serializable

/**
 * Absent fields take their defaults: packs empty, effective null, restartRequired false.
 */
@Serializable
data class PacksResponse(
    val packs: List<PackInfo> = emptyList(),
    val effective: List<String>? = null,
    val restartRequired: Boolean = false,
)
