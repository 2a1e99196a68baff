/*
 * Drives the library screen: deliverables are fetched through the repository at construction and
 * on refresh into one StateFlow, which query and category edits also update without refetching.
 */
package ai.zhen.ui.library

import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryViewModel(private val repo: ZhenRepository) : ViewModel() {
    private val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    /**
     * The first load passes forceRefresh false; only refresh forces it.
     */
    init { load(force = false) }

    /** 下拉刷新：强制重新拉取 */
    fun refresh() = load(force = true)

    private fun load(force: Boolean) {
        // 仅在尚无数据时显示 loading；刷新时只标记 refreshing，并清除旧错误
        _state.update { it.copy(loading = it.all.isEmpty(), refreshing = force, error = null) }
        viewModelScope.launch {
            // On failure the previous list is kept and the exception message, or fallback text
            // when null, becomes the error.
            runCatching { repo.listDeliverables(forceRefresh = force) }
                .onSuccess { list -> _state.update { it.copy(all = list, loading = false, refreshing = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, refreshing = false, error = e.message ?: "无法读取交付物库") } }
        }
    }

    fun onQueryChange(q: String) = _state.update { it.copy(query = q) }
    fun onCategoryChange(c: DeliverableCategory) = _state.update { it.copy(category = c) }

    /**
     * Runs in the caller's coroutine, not viewModelScope, so its lifetime follows the caller.
     */
    suspend fun downloadFile(path: String, dest: File): File = repo.downloadWorkspaceFile(path, dest)
}
