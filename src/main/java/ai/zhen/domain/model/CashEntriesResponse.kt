/*
 * Serializable list of CashEntry under entries; an absent key gives an empty list.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashEntriesResponse(
    val entries: List<CashEntry> = emptyList(),
)
