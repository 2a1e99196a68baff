/*
 * Keeps one enterprise's member list in a state flow. It loads when created, and every add or
 * update goes through one guarded write that ends by reloading the list. Loading and busy are
 * separate flags, and each path clears the error when it starts.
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

/** Lists the members of the enterprise [enterpriseId], adds members and changes their role or status. */
class EnterpriseMembersViewModel(
    private val repo: ZhenRepository,
    private val enterpriseId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(EnterpriseMembersState())
    val state: StateFlow<EnterpriseMembersState> = _state.asStateFlow()

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.getEnterpriseMembers(enterpriseId) }
                .onSuccess { m -> _state.update { it.copy(members = m, loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /**
     * Both writes pass the fallback message used when the exception carries no message of its own.
     */
    fun add(actorId: String, role: String) = write("添加失败") { repo.addEnterpriseMember(enterpriseId, actorId, role) }

    fun update(actorId: String, role: String? = null, status: String? = null) =
        write("更新失败") { repo.updateEnterpriseMember(enterpriseId, actorId, role, status) }

    /** Runs one write, then reloads the list; a call made while another write runs is dropped. */
    private fun write(failMsg: String, block: suspend () -> Unit) {
        // When calls come from the main thread, the check and the flag set both happen before any
        // coroutine runs. A second call made before the write ends therefore returns here.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // The reload runs inside the same runCatching. If the write succeeds but the reload
            // fails, the error is shown and the old list is kept.
            runCatching { block(); repo.getEnterpriseMembers(enterpriseId) }
                .onSuccess { m -> _state.update { it.copy(members = m, busy = false) } }
                .onFailure { e -> _state.update { it.copy(busy = false, error = e.message ?: failMsg) } }
        }
    }
}
