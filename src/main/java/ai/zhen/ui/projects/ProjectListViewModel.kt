/*
 * Loads thread summaries from the repository and turns them into a list of project items, newest
 * first, exposed through one state flow. Construction triggers refresh, which marks the state as
 * loading and then fetches in a coroutine. Each thread is mapped through toProjectItem, which
 * derives the vertical, company name, status label and relative time. The result is either the
 * item list or an error message, and both paths clear the loading flag.
 */
package ai.zhen.ui.projects

import ai.zhen.data.ZhenRepository
import ai.zhen.domain.model.ThreadSummary
import ai.zhen.ui.templates.Verticals
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProjectListViewModel(private val repo: ZhenRepository) : ViewModel() {

    private val _state = MutableStateFlow(ProjectListState())
    val state: StateFlow<ProjectListState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Clears the old error before fetching, but items from the last successful load stay
        // visible until they are replaced.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.listThreads() }
                .onSuccess { threads ->
                    val items = threads
                        .sortedByDescending { it.updatedAt }
                        .map { it.toProjectItem() }
                    _state.update { it.copy(loading = false, items = items) }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.message ?: "加载失败") }
                }
        }
    }

    private fun ThreadSummary.toProjectItem(): ProjectItem {
        val isWizard = metadata?.tags?.contains(ZhenRepository.WIZARD_TAG) == true
        val vertical = Verticals.labelForTags(metadata?.tags)
        // Company label is the part of the title before " · ", or the whole title.
        val company = title.substringBefore(" · ").ifBlank { title }
        // Unknown statuses map to null, so they add nothing to the label.
        val statusText = when (status) {
            "done", "completed" -> "已完成"
            "running", "active" -> "进行中"
            "error" -> "出错"
            else -> null
        }
        // For example, 5 turns with status "done" gives "5 轮对话 · 已完成", while a wizard thread with
        // an unknown status shows the wizard fallback text.
        val meta = if (isWizard) {
            statusText ?: "智改链改向导"
        } else {
            listOfNotNull("${turnCount} 轮对话", statusText).joinToString(" · ")
        }
        return ProjectItem(
            thread = this,
            vertical = vertical,
            isWizard = isWizard,
            companyName = company,
            statusLabel = meta,
            relativeTime = relativeTime(updatedAt),
        )
    }

    private fun relativeTime(iso: String): String {
        // Unparseable timestamps fall back to their first 10 characters, which is the date part of
        // an ISO string.
        val instant = runCatching { Instant.parse(iso) }.getOrNull() ?: return iso.take(10)
        val minutes = Duration.between(instant, Instant.now()).toMinutes()
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "$minutes 分钟前"
            // Uses integer division, so 150 minutes shows as 2 hours. Future timestamps give
            // negative minutes and fall into the first branch.
            minutes < 60 * 24 -> "${minutes / 60} 小时前"
            minutes < 60 * 24 * 30 -> "${minutes / (60 * 24)} 天前"
            else -> iso.take(10)
        }
    }
}
