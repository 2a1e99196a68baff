/*
 * Serializable holder of optional controller and basis strings, each null when absent from the
 * input.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class DueDiligenceControl(
    val controller: String? = null,
    val basis: String? = null
)
