package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** 应收账款/资金流台账中的一行。 */
@Serializable
data class CashEntry(
    val id: String,
    val enterpriseId: String,
    val projectId: String = "",
    val kind: String,
    val amount: Double,
    val occurredAt: String = "",
    val dueAt: String? = null,
    val counterparty: String? = null,
    val category: String? = null,
    val note: String? = null,
    val source: String? = null,
    val settled: Boolean = false,
    val createdBy: String = "",
    val createdAt: String = "",
)
