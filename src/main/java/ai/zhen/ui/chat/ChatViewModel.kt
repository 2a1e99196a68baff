/*
 * Drives a single chat thread. load fetches the title and all turns, sorts them by seq, and loads
 * items only for the newest PAGE turns; loadMore then walks back one page at a time. After a
 * successful load, follow subscribes to the thread's events from the highest seq seen. fold
 * applies each event to the state and calls sync to pull the affected turn's items, so the list
 * matches the server. Sends, retries, steering, interrupts and approval or input answers all go
 * through start or act, which put any failure message into the state's error field.
 */
package ai.zhen.ui.chat

import ai.zhen.data.ZhenRepository
import ai.zhen.domain.ThreadUiState
import ai.zhen.domain.model.ApprovalRequestItem
import ai.zhen.domain.model.ApprovalRequestedEvent
import ai.zhen.domain.model.ApprovalResolvedEvent
import ai.zhen.domain.model.ApprovalResponseItem
import ai.zhen.domain.model.AssistantMessageItem
import ai.zhen.domain.model.Attachment
import ai.zhen.domain.model.ContentDeltaEvent
import ai.zhen.domain.model.DoneEvent
import ai.zhen.domain.model.ErrorEvent
import ai.zhen.domain.model.Item
import ai.zhen.domain.model.SseEvent
import ai.zhen.domain.model.ThreadUpdatedEvent
import ai.zhen.domain.model.TurnStatusChangedEvent
import ai.zhen.domain.model.TurnSummary
import ai.zhen.domain.model.UsageUpdatedEvent
import ai.zhen.domain.model.UserInputRequestItem
import ai.zhen.domain.model.UserInputRequestedEvent
import ai.zhen.domain.model.UserInputResolvedEvent
import ai.zhen.domain.model.UserInputResponseItem
import ai.zhen.domain.model.UserMessageItem
import ai.zhen.ui.common.PendingAttachment
import ai.zhen.ui.common.remove
import ai.zhen.ui.common.upload
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * One chat thread: loads its turns and items, follows the thread's SSE events and folds each into
 * [ui]; sends (with uploaded attachments), steers, stops and answers approvals / user-input requests.
 */
class ChatViewModel(private val repo: ZhenRepository, private val threadId: String) : ViewModel() {
    /**
     * Single state read by the screen. Every change goes through update, which applies it to the
     * latest value, so writes from different coroutines build on each other.
     */
    private val _ui = MutableStateFlow(ThreadUiState(loading = true))
    val ui: StateFlow<ThreadUiState> = _ui.asStateFlow()

    /**
     * Picked files in the order they were added; an entry counts as uploaded once its remote is
     * set.
     */
    private val _attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val attachments: StateFlow<List<PendingAttachment>> = _attachments.asStateFlow()

    /** A draft whose send failed, handed back to the composer. */
    private val _restore = MutableStateFlow<String?>(null)
    val restore: StateFlow<String?> = _restore.asStateFlow()

    /** Every turn of the thread, oldest first; items are loaded for the turns from [loadedFrom] on. */
    private var turns: List<TurnSummary> = emptyList()
    /**
     * Index in turns of the oldest turn whose items are held; 0 means every turn is loaded.
     */
    private var loadedFrom = 0
    /**
     * Set after the first successful load. retry uses it to decide between reloading and
     * resending.
     */
    private var loaded = false
    /**
     * The current event collector; follow cancels it before starting another.
     */
    private var stream: Job? = null

    init { load() }

    private fun load() {
        _ui.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val title = repo.getThread(threadId).title
                turns = repo.listTurns(threadId).sortedBy { it.seq }
                // Keeps the last PAGE turns. With 25 turns, loadedFrom is 15 and turns 15–24 are
                // fetched. With 4 turns it clamps to 0 and all four are fetched.
                loadedFrom = (turns.size - PAGE).coerceAtLeast(0)
                title to itemsOf(turns.drop(loadedFrom))
            }.onSuccess { (title, items) ->
                loaded = true
                val last = turns.lastOrNull()
                // The thread counts as running when the newest turn's status is not in TERMINAL.
                // Open approval and input requests are restored only in that case.
                val running = last != null && last.status !in TERMINAL
                _ui.update {
                    it.copy(
                        title = title, items = items, hasMore = loadedFrom > 0, loading = false,
                        isRunning = running, status = last?.status,
                        pendingApproval = openApproval(items).takeIf { running },
                        pendingUserInput = openUserInput(items).takeIf { running },
                        lastSeq = items.maxOfOrNull { i -> i.seq } ?: 0L,
                    )
                }
                // Started only after lastSeq has been set from the loaded items, so the stream
                // resumes from there.
                follow()
            }.onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /**
     * Makes one listItems call per turn, in order, and joins the results; a failure for any turn
     * fails the whole page.
     */
    private suspend fun itemsOf(page: List<TurnSummary>): List<Item> = page.flatMap { repo.listItems(it.id) }

    /** Follows the thread's events from the last folded seq. */
    private fun follow() {
        stream?.cancel()
        // lastSeq is read once when following starts; later seq updates only matter for the next
        // follow.
        stream = viewModelScope.launch { repo.events(threadId, _ui.value.lastSeq).collect { fold(it) } }
    }

    /**
     * Turn-related events also sync that turn's items. Any event carrying a seq has it folded into
     * lastSeq after its branch runs.
     */
    private fun fold(e: SseEvent) {
        when (e) {
            is ContentDeltaEvent -> _ui.update { it.copy(streamingText = it.streamingText + e.delta, isRunning = true) }
            is TurnStatusChangedEvent -> {
                _ui.update { it.copy(status = e.status, isRunning = e.status !in TERMINAL) }
                sync(e.turnId)
            }
            is ApprovalRequestedEvent -> { _ui.update { it.copy(pendingApproval = e) }; sync(e.turnId) }
            is ApprovalResolvedEvent -> { clearApproval(e.approvalId); sync(e.turnId) }
            is UserInputRequestedEvent -> { _ui.update { it.copy(pendingUserInput = e) }; sync(e.turnId) }
            is UserInputResolvedEvent -> { clearUserInput(e.inputId); sync(e.turnId) }
            is ThreadUpdatedEvent -> e.title?.let { t -> _ui.update { it.copy(title = t) } }
            is DoneEvent -> {
                // Clears both open requests, then syncs with settled so the streamed text is
                // dropped even if no new assistant message arrives.
                _ui.update { it.copy(isRunning = false, pendingApproval = null, pendingUserInput = null) }
                sync(e.turnId, settled = true)
            }
            is ErrorEvent -> {
                _ui.update { it.copy(isRunning = false, error = e.message.ifBlank { "生成失败" }) }
                // An error without a turn id only sets the error; with an id, that turn is also
                // synced as settled.
                e.turnId?.let { sync(it, settled = true) }
            }
            is UsageUpdatedEvent -> viewModelScope.launch { repo.refreshBillingQuietly() }
            else -> Unit
        }
        // lastSeq only grows; an event whose seq is lower than the one held leaves it unchanged.
        e.seq?.let { s -> _ui.update { it.copy(lastSeq = maxOf(it.lastSeq, s)) } }
    }

    /**
     * Pulls the turn's items newer than those held and merges them in by id. The streamed text is
     * dropped once an assistant message holds it, or when the turn has [settled]. A failed pull is
     * left to the turn's next event.
     */
    private fun sync(turnId: String, settled: Boolean = false) {
        viewModelScope.launch {
            // Highest seq held for this turn, or null when none is held, so the first pull for a
            // new turn asks for all its items.
            val since = _ui.value.items.filter { it.turnId == turnId }.maxOfOrNull { it.seq }
            runCatching { repo.listItems(turnId, since) }
                .onSuccess { fresh ->
                    _ui.update { s ->
                        val freshById = fresh.associateBy { it.id }
                        // Held items keep their order and are replaced in place when the pull
                        // returns the same id. New items are appended in the order returned.
                        val merged = s.items.map { freshById[it.id] ?: it } + fresh.filter { f -> s.items.none { it.id == f.id } }
                        val done = settled || fresh.any { it is AssistantMessageItem }
                        s.copy(items = merged, streamingText = if (done) "" else s.streamingText)
                    }
                }
        }
    }

    /** Loads the items of the previous page of turns. */
    fun loadMore() {
        // Returns at once when every turn is loaded or any load is running. The loading flag is
        // shared with the first load, so the two cannot overlap.
        if (loadedFrom == 0 || _ui.value.loading) return
        // Steps back one page. From loadedFrom 15 it fetches turns 5–14, then turns 0–4, after
        // which hasMore turns false.
        val from = (loadedFrom - PAGE).coerceAtLeast(0)
        _ui.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching { itemsOf(turns.subList(from, loadedFrom)) }
                .onSuccess { older ->
                    loadedFrom = from
                    _ui.update { it.copy(items = older + it.items, hasMore = from > 0, loading = false) }
                }
                .onFailure { e -> _ui.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /** Starts a turn with [text] and every uploaded attachment; a failed send restores the draft. */
    fun send(text: String) {
        val pending = _attachments.value
        val ready = pending.mapNotNull { it.remote }
        // Nothing is sent when the text is blank and no attachment has finished uploading.
        if (text.isBlank() && ready.isEmpty()) return
        // Uploaded attachments leave the composer at once; ones without a remote stay for the next
        // send. On failure, both the whole earlier list and the text are put back.
        _attachments.update { list -> list.filter { it.remote == null } }
        start(text, ready) {
            _restore.value = text
            _attachments.value = pending
        }
    }

    /** Reloads after a failed load; otherwise sends the last user message again. */
    fun retry() {
        // Before any successful load, retry repeats the load instead of sending.
        if (!loaded) return load()
        val last = _ui.value.items.filterIsInstance<UserMessageItem>().lastOrNull() ?: return
        // Resends the newest user message's text and attachments as a new turn.
        start(last.content, last.attachments)
    }

    private fun start(text: String, files: List<Attachment>?, onFailure: () -> Unit = {}) {
        // Set before the call so the screen shows the run at once; a failure turns it back off.
        _ui.update { it.copy(isRunning = true, error = null, streamingText = "") }
        viewModelScope.launch {
            runCatching { repo.startTurn(threadId, text, attachments = files) }
                .onSuccess { sync(it.turnId) }
                .onFailure { e ->
                    onFailure()
                    _ui.update { it.copy(isRunning = false, error = e.message ?: "发送失败") }
                }
        }
    }

    /** Adds [text] to the running turn. */
    fun steer(text: String) = act({ repo.steer(threadId, text) }) { _restore.value = text }

    /** Interrupts the running turn. */
    fun interrupt() = act({ repo.interrupt(threadId) }, onOk = { _ui.update { it.copy(isRunning = false) } })

    /**
     * Same call as interrupt.
     */
    fun stop() = interrupt()

    fun resolveApproval(approvalId: String, approved: Boolean) =
        act({ repo.resolveApproval(approvalId, approved) }, onOk = { clearApproval(approvalId) })

    fun submitUserInput(inputId: String, value: String) =
        act({ repo.resolveUserInput(inputId, value) }, onOk = { clearUserInput(inputId) })

    /** Runs a call answered with a bare HTTP status; a non-2xx status counts as a failure. */
    private fun act(call: suspend () -> Response<Unit>, onOk: () -> Unit = {}, onFail: () -> Unit = {}) {
        viewModelScope.launch {
            // A non-2xx status is thrown as an IOException so it takes the failure path, e.g. a
            // 409 puts "请求失败（HTTP 409）" into error.
            runCatching { call().also { if (!it.isSuccessful) throw IOException("请求失败（HTTP ${it.code()}）") } }
                .onSuccess { onOk() }
                .onFailure { e -> onFail(); _ui.update { it.copy(error = e.message ?: "操作失败") } }
        }
    }

    /**
     * Clears the pending approval only when its id matches, so a newer request stays open.
     */
    private fun clearApproval(id: String) =
        _ui.update { it.copy(pendingApproval = it.pendingApproval?.takeIf { p -> p.approvalId != id }) }

    /**
     * Clears the pending input only when its id matches, so a newer request stays open.
     */
    private fun clearUserInput(id: String) =
        _ui.update { it.copy(pendingUserInput = it.pendingUserInput?.takeIf { p -> p.inputId != id }) }

    /** Rates an assistant message: 1 up, -1 down, 0 clears. */
    fun rateMessage(itemId: String, rating: Int) =
        _ui.update { it.copy(ratings = if (rating == 0) it.ratings - itemId else it.ratings + (itemId to rating)) }

    /** Adds a picked file and uploads it; [send] takes it once uploaded. */
    fun attach(name: String, mime: String, uri: Uri?, bytes: ByteArray) = _attachments.upload(viewModelScope, repo, name, mime, uri, bytes)

    fun removeAttachment(id: String) = _attachments.remove(id)

    /** Takes the restored draft, clearing it. */
    fun consumeRestore(): String? = _restore.getAndUpdate { null }

    fun clearRestore() { _restore.value = null }

    suspend fun downloadFile(path: String, dest: File): File = repo.downloadWorkspaceFile(path, dest)

    /** Returns a public replay link for [turnId] of this thread. */
    suspend fun shareReplay(turnId: String): String = repo.shareReplay(threadId, turnId)

    private companion object {
        // Turns per page, used by both load and loadMore.
        const val PAGE = 10
        // Statuses after which a turn is no longer running.
        val TERMINAL = setOf("completed", "failed", "interrupted", "cancelled")

        /** The last approval request with no response yet, as the event that asks for it. */
        fun openApproval(items: List<Item>): ApprovalRequestedEvent? {
            val answered = items.filterIsInstance<ApprovalResponseItem>().map { it.approvalId }.toSet()
            return items.filterIsInstance<ApprovalRequestItem>().lastOrNull { it.approvalId !in answered }?.let {
                // Rebuilt as an event, so a request found on load and one streamed live fill the
                // same pendingApproval field.
                ApprovalRequestedEvent(it.seq, it.threadId, it.turnId, it.approvalId, it.toolName, it.toolArgs, it.reason, it.mutations)
            }
        }

        // Same as openApproval but for user-input requests: the last one whose inputId has no
        // response item.
        fun openUserInput(items: List<Item>): UserInputRequestedEvent? {
            val answered = items.filterIsInstance<UserInputResponseItem>().map { it.inputId }.toSet()
            return items.filterIsInstance<UserInputRequestItem>().lastOrNull { it.inputId !in answered }?.let {
                UserInputRequestedEvent(it.seq, it.threadId, it.turnId, it.inputId, it.prompt, it.options, it.inputType)
            }
        }
    }
}
