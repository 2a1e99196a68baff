/*
 * Serializable holder of optional establishDate, formerNames and regStatus strings; any field
 * missing from the input decodes as null.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class DueDiligenceHistory(
    val establishDate: String? = null,
    val formerNames: String? = null,
    val regStatus: String? = null
)
