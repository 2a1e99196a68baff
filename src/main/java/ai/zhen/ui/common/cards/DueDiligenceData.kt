package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

/**
 * 尽调卡 card data.
 *
 * All fields are optional and fall back to their defaults when absent.
 * Property names are used verbatim as the serialized keys — do NOT rename.
 */
@Serializable
data class DueDiligenceData(
    val company: String = "",
    val source: String? = null,
    val base: DueDiligenceBase? = null,
    val control: DueDiligenceControl? = null,
    val shareholders: List<ShareholderEntry> = emptyList(),
    val penetration: List<PenetrationEntry> = emptyList(),
    // Serialized key is `keyPersonnel` (camelCase), not snake_case.
    val keyPersonnel: List<KeyPersonEntry> = emptyList(),
    val history: DueDiligenceHistory? = null,
    val risk: DueDiligenceRisk? = null,
    val riskStatus: String? = null,
    val investments: List<InvestmentEntry> = emptyList(),
    val unverified: List<String> = emptyList(),
    val disclaimer: String = ""
)
