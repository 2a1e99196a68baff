package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/** Penetrating owner entry. */
@Serializable
data class PenetrationOwner(
    val name: String = "",
    val percent: String? = null,
)
