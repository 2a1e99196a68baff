/*
 * Serializable run schedule whose minute interval and next run time are null when omitted.
 */
package ai.zhen.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AutomationScheduleDto(
    val everyMinutes: Int? = null,
    val nextRunAt: String? = null
)
