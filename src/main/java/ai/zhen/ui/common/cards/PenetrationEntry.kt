package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/** 持有者 + 所有者集 */
@Serializable
data class PenetrationEntry(
    val holder: String = "",
    val owners: List<PenetrationOwner> = emptyList(),
)
