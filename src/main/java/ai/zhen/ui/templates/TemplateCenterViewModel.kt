/*
 * Drives the template-center screen: it loads the existing wizard threads into a state flow and
 * opens new chats, either a wizard thread for the typed company or a vertical's tagged chat that
 * starts with its seed. Both start paths share launchOpening. It sets busy, runs the creation off
 * the main path, hands the new thread's id and title to the caller's navigation callback, then
 * reloads the list. Failures become a Chinese error message in state rather than exceptions, and
 * editing the company name clears any shown error.
 */
package ai.zhen.ui.templates

import ai.zhen.data.ZhenRepository
import ai.zhen.domain.model.ThreadDetail
import ai.zhen.domain.model.ThreadSummary
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Template center state: the wizard's company name, the existing wizard threads, progress and error. */
data class TemplateCenterState(
    val companyName: String = "",
    val wizardThreads: List<ThreadSummary> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
)

/** 智能体商城：the flagship 智改链改 wizard (new or reopened) and the other verticals' seeded chats. */
class TemplateCenterViewModel(private val repo: ZhenRepository) : ViewModel() {
    private val _state = MutableStateFlow(TemplateCenterState())
    val state: StateFlow<TemplateCenterState> = _state.asStateFlow()

    /**
     * The first load starts as soon as the view model exists, which is why loading defaults to
     * true in the state.
     */
    init { load() }

    /**
     * Each call launches a new fetch. On failure the previous wizardThreads stay in place and only
     * loading and error change, so a reload error keeps the old list visible.
     */
    fun load() {
        viewModelScope.launch {
            runCatching { repo.listWizardThreads() }
                .onSuccess { list -> _state.update { it.copy(wizardThreads = list, loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    fun onCompanyChange(name: String) = _state.update { it.copy(companyName = name, error = null) }

    /** Creates the wizard thread for the typed company and opens it (the list reloads for the way back). */
    fun startWizard(onOpenChat: (String, String?) -> Unit) {
        // Trimming makes a name of only spaces count as empty, so "  " sets the error instead of
        // creating a thread.
        val name = _state.value.companyName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(error = "请填写企业名称") }
            return
        }
        launchOpening(onOpenChat) { repo.createWizardThread(name) }
    }

    /** Starts a chat tagged with the vertical's tag, its first turn being the vertical's seed. */
    fun startVertical(t: VerticalTemplate, onOpenChat: (String, String?) -> Unit) {
        // A vertical without a seed, such as the flagship wizard entry, makes this a no-op with no
        // state change.
        val seed = t.seed ?: return
        launchOpening(onOpenChat) {
            // The title is the trimmed seed cut to 20 characters, so a 40-character seed gives a
            // 20-character title. The first turn below still sends the full, untrimmed seed.
            val thread = repo.createChatThread(seed.trim().take(20), listOf(t.tag))
            repo.startTurn(thread.id, seed)
            thread
        }
    }

    /**
     * busy is set synchronously, before the coroutine starts, so the UI can block a second tap at
     * once. The callback runs before load(), so navigation is not held up by the reload.
     */
    private fun launchOpening(onOpenChat: (String, String?) -> Unit, create: suspend () -> ThreadDetail) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching { create() }
                .onSuccess { thread -> onOpenChat(thread.id, thread.title); load() }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "创建对话失败") } }
            // runCatching captures any failure from create, so this line runs after both outcomes
            // and busy is always cleared.
            _state.update { it.copy(busy = false) }
        }
    }
}
