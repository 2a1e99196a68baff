package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/** An owner found by tracing through a holder (穿透), with an optional percentage. */
@Serializable
data class PenetrationOwner(
    val name: String = "",
    val percent: String? = null,
)
