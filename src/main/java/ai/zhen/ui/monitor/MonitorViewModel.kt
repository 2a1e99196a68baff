package ai.zhen.ui.monitor

import ai.zhen.data.MonitorGateway
import ai.zhen.data.ScanResult
import ai.zhen.data.WatchResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Fills [MonitorUiState]: the watchlist (add, remove), the notifications inbox (mark read) and a manual scan. */
class MonitorViewModel(private val repo: MonitorGateway) : ViewModel() {
    private val _state = MutableStateFlow(MonitorUiState())
    val state: StateFlow<MonitorUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { repo.listCompanyWatches() to repo.listMonitorNotifications() }
                .onSuccess { (subs, inbox) ->
                    _state.update {
                        it.copy(loading = false, subscriptions = subs, notifications = inbox.notifications, unread = inbox.unread)
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    fun selectTab(tab: MonitorTab) = _state.update { it.copy(tab = tab) }

    fun add(company: String) {
        val name = company.trim()
        if (name.isBlank()) {
            _state.update { it.copy(addError = "请输入企业名称") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(adding = true, addError = null) }
            when (val r = runCatching { repo.addCompanyWatch(name) }.getOrElse { WatchResult.Error("offline", it.message ?: "添加失败") }) {
                is WatchResult.Ok -> _state.update {
                    it.copy(adding = false, subscriptions = it.subscriptions + r.subscription, addedTick = it.addedTick + 1)
                }
                is WatchResult.Error -> _state.update {
                    it.copy(adding = false, addError = if (r.code == "not_configured") "服务器暂未开启企业监控" else r.message.ifBlank { "添加失败" })
                }
            }
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            runCatching { repo.removeCompanyWatch(id) }
                .onSuccess { gone -> if (gone) _state.update { s -> s.copy(subscriptions = s.subscriptions.filterNot { it.id == id }) } }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "移除失败") } }
        }
    }

    /** Marks [ids] read, or every notification when null, then reloads the inbox and its unread count. */
    fun markRead(ids: List<String>? = null) {
        viewModelScope.launch {
            runCatching { repo.markMonitorNotificationsRead(ids); repo.listMonitorNotifications() }
                .onSuccess { inbox -> _state.update { it.copy(notifications = inbox.notifications, unread = inbox.unread) } }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "操作失败") } }
        }
    }

    fun scanNow() {
        viewModelScope.launch {
            _state.update { it.copy(scanning = true, banner = null) }
            val banner = when (val r = runCatching { repo.scanCompanyWatchesNow() }.getOrElse { ScanResult.Error("offline", it.message ?: "扫描失败") }) {
                is ScanResult.Ok -> with(r.summary) {
                    "已扫描 $scanned 家企业，$changed 家有变动" + if (failed > 0) "，$failed 家失败" else ""
                }
                is ScanResult.Error -> if (r.code == "not_configured") "服务器暂未开启企业监控" else r.message.ifBlank { "扫描失败" }
            }
            _state.update { it.copy(scanning = false, banner = banner) }
            refresh()
        }
    }

    fun dismissBanner() = _state.update { it.copy(banner = null) }
}
