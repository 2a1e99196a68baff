package ai.zhen.domain.model

import kotlinx.serialization.Serializable

/** A cash or bank account of an enterprise, with its current balance. */
@Serializable
data class CashAccount(
    val id: String,
    val enterpriseId: String = "",
    val projectId: String = "",
    val name: String = "",
    val kind: String = "cash",
    val balance: Double = 0.0,
    val balanceAt: String? = null,
    val note: String? = null,
)
