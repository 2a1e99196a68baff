/*
 * Holds the settings screen's state, starting from the repository's current billing value and then
 * filling in username, saved server URL and a managed-server flag in the background. Billing stays
 * in sync by collecting the repository's billing flow. Logout reports failures as one-shot
 * messages.
 */
package ai.zhen.ui.settings

import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val repo: ZhenRepository) : ViewModel() {
    /**
     * Seeding billing from the current value means the first state already has it, before the
     * collector below starts.
     */
    private val _state = MutableStateFlow(SettingsState(billing = repo.billing.value))
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    // 退出登录失败时的错误消息，以 tryEmit 事件发给界面显示。
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 2)
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    init {
        viewModelScope.launch {
            val url = repo.savedServerUrl()
            // 托管 = 未设置地址，或地址与默认服务器地址相同
            val managed = url.isBlank() || url.trimEnd('/') == repo.defaultServerUrl.trimEnd('/')
            _state.update {
                it.copy(
                    username = repo.currentUsername().orEmpty(),
                    serverUrl = url,
                    managedServer = managed,
                )
            }
        }
        // 账户与订阅：持续观察账单信息，并静默刷新一次。
        viewModelScope.launch { repo.billing.collect { info -> _state.update { it.copy(billing = info) } } }
        // Runs in its own coroutine so the initial load is not delayed; any billing it updates
        // reaches the state through the collector above.
        viewModelScope.launch { repo.refreshBillingQuietly() }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            runCatching { repo.logout() }
                // 退出失败时发出错误消息，没有消息则用默认提示
                .onFailure { e -> _errors.tryEmit(e.message ?: "退出登录时出错") }
            onDone()  // 无论成功失败都回调
        }
    }
}
