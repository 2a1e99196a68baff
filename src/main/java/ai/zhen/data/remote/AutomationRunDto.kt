/*
 * Decodes one automation run via kotlinx.serialization; only id is required, and missing fields
 * become null or empty strings.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AutomationRunDto(
    val id: String,
    val ruleId: String? = null,
    val ruleName: String? = null,
    val source: String = "",
    val status: String = "",
    val threadId: String? = null,
    val turnId: String? = null,
    val createdAt: String = ""
)
