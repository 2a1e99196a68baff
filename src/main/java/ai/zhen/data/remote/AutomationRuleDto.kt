/*
 * Carries one automation rule as serializable data; when decoding, only id, name, kind and prompt
 * must be present, since every other field has a default.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AutomationRuleDto(
    val id: String,
    val name: String,
    val kind: String,
    val enabled: Boolean = true,
    val prompt: String,
    val threadId: String? = null,
    val schedule: AutomationScheduleDto? = null,
    val approvalMode: String = "auto",
    val createdAt: String = "",
    val updatedAt: String = "",
    val lastTriggeredAt: String? = null,
)
