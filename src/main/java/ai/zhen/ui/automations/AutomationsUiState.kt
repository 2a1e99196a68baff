package ai.zhen.ui.automations

import ai.zhen.data.remote.AutomationRuleDto

/** Automations screen state: the schedule rules and the load / create progress. */
data class AutomationsUiState(
    val rules: List<AutomationRuleDto> = emptyList(),
    val loading: Boolean = true,
    val creating: Boolean = false,
    val error: String? = null,
)
