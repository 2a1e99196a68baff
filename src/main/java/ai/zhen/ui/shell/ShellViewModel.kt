/*
 * Builds the drawer's ShellState. Billing streams in from the repository for the view model's
 * whole life, while the username, recent threads and monitor unread count are fetched on each
 * refresh. Rename and delete call the repository and then refresh.
 */
package ai.zhen.ui.shell

import ai.zhen.data.ZhenRepository
import ai.zhen.domain.model.ThreadSummary
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Fills [ShellState] for the drawer: user, recent threads, credits and the monitor unread count. */
class ShellViewModel(private val repo: ZhenRepository) : ViewModel() {
    private val _state = MutableStateFlow(ShellState())
    val state: StateFlow<ShellState> = _state.asStateFlow()

    init {
        viewModelScope.launch { repo.billing.collect { billing -> _state.update { it.copy(billing = billing) } } }
    }

    fun refresh() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val recent = runCatching { repo.listThreads() }.getOrNull()
            val user = runCatching { repo.currentUsername() }.getOrNull().orEmpty()
            val unread = repo.monitorUnreadCountQuietly()
            // A failed thread listing keeps the previous list, while a failed username lookup
            // blanks the name.
            _state.update { it.copy(username = user, recent = recent ?: it.recent, loading = false, monitorUnread = unread) }
            repo.refreshBillingQuietly()
        }
    }

    fun rename(thread: ThreadSummary, title: String) {
        // A failed rename or delete is swallowed, and the refresh after it still runs, so the
        // drawer always shows what listThreads returns next.
        viewModelScope.launch { runCatching { repo.renameThread(thread.id, title) }; refresh() }
    }

    fun delete(thread: ThreadSummary) {
        viewModelScope.launch { runCatching { repo.deleteThread(thread.id) }; refresh() }
    }
}
