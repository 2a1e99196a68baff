/*
 * Serializable wrapper that decodes a payload whose runway field holds one CashRunwaySnapshot.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashRunwayResponse(
    val runway: CashRunwaySnapshot,
)
