package ai.zhen.ui.intent

import ai.zhen.data.ZhenRepository
import ai.zhen.data.remote.IntentDigestDto
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Reminders screen state: the intent digests, newest first, and the load / generate progress. */
data class RemindersState(
    val digests: List<IntentDigestDto> = emptyList(),
    val loading: Boolean = true,
    val generating: Boolean = false,
    val error: String? = null,
)

/** 主动提醒：the intent digests the server made from the context signals, and generating one now. */
class RemindersViewModel(private val repo: ZhenRepository) : ViewModel() {
    private val _state = MutableStateFlow(RemindersState())
    val state: StateFlow<RemindersState> = _state.asStateFlow()

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.getIntentDigests() }
                .onSuccess { list -> _state.update { it.copy(digests = list, loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /** Asks the server to digest the signals not yet analyzed; the new digest goes on top. */
    fun generate() {
        _state.update { it.copy(generating = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.generateIntentDigest() }
                .onSuccess { d -> _state.update { s -> s.copy(digests = listOf(d) + s.digests.filterNot { d.id != null && it.id == d.id }, generating = false) } }
                .onFailure { e -> _state.update { it.copy(generating = false, error = e.message ?: "生成失败") } }
        }
    }
}
