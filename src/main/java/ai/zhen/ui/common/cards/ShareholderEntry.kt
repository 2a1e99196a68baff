package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/** Shareholder with optional capital and percentage. */
@Serializable
data class ShareholderEntry(
    val name: String = "",
    val capital: String? = null,
    val percent: String? = null,
)
