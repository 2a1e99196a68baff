/*
 * Serializable card payload whose defaults let absent fields decode as empty.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class PolicyMatchData(
    val count: Int = 0,
    val disclaimer: String = "",
    val policies: List<PolicyEntry> = emptyList(),
)
