/*
 * Holds optional cash-account fields for an update request; each defaults to null, so any field
 * may be omitted.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCashAccountRequest(
	val balance: Double? = null,
	val kind: String? = null,
	val name: String? = null,
	val balanceAt: String? = null,
	val note: String? = null,
)
