package ai.zhen.data.remote

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Request body for creating an automation. kind, approvalMode and enabled
// are always written, even when they hold their default values.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateAutomationRequest(
    val name: String,
    val prompt: String,
    @EncodeDefault val kind: String = "schedule",
    val schedule: AutomationScheduleDto? = null,
    @EncodeDefault val approvalMode: String = "auto",
    @EncodeDefault val enabled: Boolean = true,
)
