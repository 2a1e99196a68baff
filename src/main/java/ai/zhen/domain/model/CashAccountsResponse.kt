/*
 * Serializable list of CashAccount under accounts; a missing key decodes as empty.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CashAccountsResponse(
    val accounts: List<CashAccount> = emptyList(),
)
