package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so kotlinx.serialization decodes input that omits any key and
 * leaves that field null.
 */
@Serializable
data class DueDiligenceRisk(
    val asOf: String? = null,
    val abnormalOps: Int? = null,
    val dishonest: Int? = null,
    val lawsuits: Int? = null,
    val penalties: Int? = null,
    val equityPledges: Int? = null,
    val notes: List<String>? = null
)
