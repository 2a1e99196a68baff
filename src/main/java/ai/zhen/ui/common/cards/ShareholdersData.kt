/*
 * Serializable named list of shareholder entries; absent fields decode as empty.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class ShareholdersData(
    val name: String = "",
    val shareholders: List<ShareholderEntry> = emptyList(),
)
