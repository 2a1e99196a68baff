/*
 * Serializable input for creating a cash entry; dates stay as unparsed strings.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only kind and amount; fields that are left out become null.
 */
@Serializable
data class CreateCashEntryRequest(
    val kind: String,
    val amount: Double,
    val projectId: String? = null,
    val occurredAt: String? = null,
    val dueAt: String? = null,
    val counterparty: String? = null,
    val category: String? = null,
    val note: String? = null,
    val source: String? = null,
)
