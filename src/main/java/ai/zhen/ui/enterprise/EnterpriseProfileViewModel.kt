/*
 * Drives one enterprise's profile form. It loads the stored profile when created, applies edits as
 * state transforms, and saves the whole form, then replaces the fields with the profile the server
 * returns. The saved flag is set by a successful save and cleared by any edit or new save.
 */
package ai.zhen.ui.enterprise

import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads, edits and saves the profile of the enterprise [enterpriseId]. */
class EnterpriseProfileViewModel(
    private val repo: ZhenRepository,
    private val enterpriseId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(EnterpriseProfileState())
    val state: StateFlow<EnterpriseProfileState> = _state.asStateFlow()

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.getEnterpriseProfile(enterpriseId) }
                .onSuccess { p -> _state.update { it.withProfile(p).copy(loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /** Applies one field edit; an edit hides the earlier 已保存 notice. */
    fun update(edit: (EnterpriseProfileState) -> EnterpriseProfileState) {
        _state.update { edit(it).copy(saved = false) }
    }

    fun save() {
        _state.update { it.copy(saving = true, saved = false, error = null) }
        viewModelScope.launch {
            // The body is built from the state when the coroutine runs. On success the returned
            // profile replaces every field, including any edited while the request was in flight.
            runCatching { repo.updateEnterpriseProfile(enterpriseId, _state.value.toRequest()) }
                .onSuccess { p -> _state.update { it.withProfile(p).copy(saving = false, saved = true) } }
                .onFailure { e -> _state.update { it.copy(saving = false, error = e.message ?: "保存失败") } }
        }
    }
}
