/*
 * Serializable action request on a decision; the note is optional and defaults to null.
 */
package ai.zhen.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseDecisionActionRequest(
    val action: String,
    val note: String? = null
)
