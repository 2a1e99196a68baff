/*
 * Serializable entry whose name defaults to empty, with percent, amount and status defaulting to
 * null.
 */
package ai.zhen.ui.common.cards

import kotlinx.serialization.Serializable

@Serializable
data class InvestmentEntry(
    val name: String = "",
    val percent: String? = null,
    val amount: String? = null,
    val status: String? = null,
)
