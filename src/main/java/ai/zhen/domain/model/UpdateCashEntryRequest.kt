/*
 * Serializable payload for a partial cash-entry update; every field defaults to null, so a request
 * body may carry any subset of them.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCashEntryRequest(
    val amount: Double? = null,
    val settled: Boolean? = null,
    val occurredAt: String? = null,
    val dueAt: String? = null,
    val counterparty: String? = null,
    val category: String? = null,
    val note: String? = null,
)
