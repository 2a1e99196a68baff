/*
 * Serializable wrapper that holds one required CashAccount under the account key.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashAccountResponse(
    val account: CashAccount,
)
