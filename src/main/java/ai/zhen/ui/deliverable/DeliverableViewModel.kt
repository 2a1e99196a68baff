/*
 * Loads the workspace file list when created and again on each refresh, publishing it through a
 * state flow. Downloads are passed straight to the repository.
 */
package ai.zhen.ui.deliverable

import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Lists the workspace's files (directories left out), newest first. */
class DeliverableViewModel(private val repo: ZhenRepository) : ViewModel() {
    private val _state = MutableStateFlow(DeliverableState())
    val state: StateFlow<DeliverableState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        // The flags are reset before the coroutine starts, so loading shows at once. The previous
        // files stay in state until the new list arrives, and a failure keeps them too.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.listWorkspaceFiles().filterNot { it.isDirectory }.sortedByDescending { it.modifiedAt } }
                .onSuccess { files -> _state.update { it.copy(files = files, loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    suspend fun downloadFile(path: String, dest: File): File = repo.downloadWorkspaceFile(path, dest)
}
