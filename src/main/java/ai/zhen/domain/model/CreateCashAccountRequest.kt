/*
 * Serializable payload where only name and balance are required; projectId, kind, balanceAt and
 * note default to null when omitted.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCashAccountRequest(
    val name: String,
    val balance: Double,
    val projectId: String? = null,
    val kind: String? = null,
    val balanceAt: String? = null,
    val note: String? = null,
)
