/*
 * Serializable entry whose name defaults to empty and position to null.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class KeyPersonEntry(
    val name: String = "",
    val position: String? = null,
)
