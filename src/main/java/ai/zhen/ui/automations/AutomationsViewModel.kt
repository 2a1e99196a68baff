/*
 * Keeps the automation screen's state in one state flow and changes it from coroutines in
 * viewModelScope. Each action calls the repository and writes the exception message, or a fixed
 * fallback text, into error on failure. A successful create or delete, and a trigger that returns
 * no thread id, each call refresh to reload the list, so the list is only reloaded after the
 * server reports success.
 */
package ai.zhen.ui.automations

import ai.zhen.data.ZhenRepository
import ai.zhen.data.remote.AutomationScheduleDto
import ai.zhen.data.remote.CreateAutomationRequest
import ai.zhen.domain.SchedulePreset
import ai.zhen.domain.computeSchedule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.DayOfWeek
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lists, creates, triggers and deletes scheduled automation rules.
 */
class AutomationsViewModel(private val repo: ZhenRepository) : ViewModel() {
    /**
     * Every change goes through update, which copies the latest value, so overlapping coroutines
     * keep each other's fields instead of overwriting them.
     */
    private val _ui = MutableStateFlow(AutomationsUiState())
    val ui: StateFlow<AutomationsUiState> = _ui.asStateFlow()

    init {
        // The list is loaded once when the view model is constructed, with no call needed from the
        // screen.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Any earlier error is cleared at the start, and loading stays true until either the
            // success branch or the failure branch sets it back to false.
            _ui.update { it.copy(loading = true, error = null) }
            runCatching { repo.listAutomationRules() }
                .onSuccess { rules ->
                    _ui.update {
                        it.copy(
                            loading = false,
                            // Only schedule rules are shown.
                            rules = rules.filter { rule -> rule.kind == "schedule" },
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") }
                }
        }
    }

    fun create(
        name: String,
        prompt: String,
        preset: SchedulePreset,
        hour: Int,
        minute: Int,
        weekday: DayOfWeek,
        onDone: () -> Unit,
    ) {
        // Trimming before the check means input made only of spaces counts as blank, and the
        // trimmed values are also the ones sent to the server.
        val trimmedName = name.trim()
        val trimmedPrompt = prompt.trim()
        if (trimmedName.isBlank() || trimmedPrompt.isBlank()) {
            // On invalid input the error is set immediately, and no coroutine is launched.
            _ui.update { it.copy(error = "请填写名称和指令") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(creating = true, error = null) }
            // The current time is read once, so the next run is computed against a single moment.
            val now = ZonedDateTime.now()
            val spec =
                computeSchedule(
                    preset = preset,
                    customHour = hour,
                    customMinute = minute,
                    customWeekday = weekday,
                    now = now,
                )
            // The kind "schedule" matches the filter in refresh, so the new rule appears in the
            // reloaded list.
            val body =
                CreateAutomationRequest(
                    name = trimmedName,
                    prompt = trimmedPrompt,
                    kind = "schedule",
                    schedule =
                        AutomationScheduleDto(
                            everyMinutes = spec.everyMinutes,
                            nextRunAt = spec.nextRunAtIso,
                        ),
                    approvalMode = "auto",
                    enabled = true,
                )
            runCatching {
                repo.createAutomationRule(body)
            }
                .onSuccess {
                    // The creating flag is cleared before onDone runs, and the refresh afterwards
                    // brings in the new rule.
                    _ui.update { it.copy(creating = false) }
                    onDone()
                    refresh()
                }
                .onFailure { e ->
                    _ui.update { it.copy(creating = false, error = e.message ?: "创建失败") }
                }
        }
    }

    fun triggerNow(id: String, name: String, onOpenThread: (String, String) -> Unit) {
        viewModelScope.launch {
            // Only the error is cleared here, because triggering a rule sets no loading flag.
            _ui.update { it.copy(error = null) }
            runCatching { repo.triggerAutomationRule(id) }
                .onSuccess { result ->
                    val threadId = result.threadId
                    // When a thread id comes back, the caller gets the id and the rule name;
                    // without one, the list is simply reloaded.
                    if (threadId != null) {
                        onOpenThread(threadId, name)
                    } else {
                        refresh()
                    }
                }
                .onFailure { e ->
                    _ui.update { it.copy(error = e.message ?: "运行失败") }
                }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            // An earlier error stays visible here, because this method never clears it.
            runCatching { repo.deleteAutomationRule(id) }
                .onSuccess { refresh() }
                .onFailure { e ->
                    _ui.update { it.copy(error = e.message ?: "删除失败") }
                }
        }
    }
}
