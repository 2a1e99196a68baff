/*
 * Serializable wrapper that decodes a payload whose entry field holds one CashEntry.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashEntryResponse(
    val entry: CashEntry,
)
