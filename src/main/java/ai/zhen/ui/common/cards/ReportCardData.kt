/*
 * Serializable report payload; absent fields decode empty, and deliverableRel decodes as null.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class ReportCardData(
    val title: String = "",
    val sections: List<ReportSection> = emptyList(),
    val deliverableRel: String? = null,
)
