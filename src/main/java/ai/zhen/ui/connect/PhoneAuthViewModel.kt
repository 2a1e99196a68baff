/*
 * Runs a two-step phone sign-in screen: digits-only phone input is sent to the repository to
 * request a code, then phone and code are submitted to log in, with a separate overlay that
 * connects by server address, username and access code. All screen data lives in one immutable
 * PhoneAuthState inside a MutableStateFlow, and every handler changes it through update. Network
 * calls run in viewModelScope, each setting a busy flag first and clearing it on every outcome.
 * One countdown job blocks resending until it reaches zero.
 */
package ai.zhen.ui.connect

import ai.zhen.BuildConfig
import ai.zhen.data.PhoneLoginResult
import ai.zhen.data.SendCodeResult
import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 手机号登录页状态机：
 *  1. 输入手机号 → 发验证码（sendCode）
 *  2. 输入验证码 → 登录（phoneLogin）
 *
 * 另有高级连接覆层：服务器地址 + 用户名 + 访问码 → 连接。
 */
class PhoneAuthViewModel(
    private val repo: ZhenRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PhoneAuthState())
    val state: StateFlow<PhoneAuthState> = _state.asStateFlow()

    /**
     * Kept so that a new countdown cancels the old one rather than two loops writing countdown
     * together.
     */
    private var countdownJob: Job? = null

    fun onPhone(v: String) {
        // Non-digits are dropped before truncating, so "138-0013-8000-99" becomes "13800138000".
        val digits = v.filter { it.isDigit() }.take(11)
        _state.update { it.copy(phone = digits, error = null) }
    }

    fun onCode(v: String) {
        val digits = v.filter { it.isDigit() }.take(6)
        _state.update { it.copy(code = digits, error = null) }
    }

    /** 返回手机号输入 */
    fun editPhone() {
        // The code is cleared so an old code is not submitted with a new number; countdown is left
        // running, so resend stays blocked.
        _state.update { it.copy(step = PhoneStep.Phone, code = "", error = null) }
    }

    fun sendCode() {
        val s = _state.value
        // Repeated taps are ignored silently while a request is in flight or the countdown is
        // above zero.
        if (s.sending || s.countdown > 0) return
        if (!s.phoneValid) {
            _state.update { it.copy(error = "手机号格式不正确") }
            return
        }
        // sending is set before launching, so a second tap before the coroutine runs hits the
        // guard above.
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // Sends the phone from the snapshot taken at tap time, even if the field changes
            // during the request.
            runCatching { repo.sendCode(s.phone) }.fold(
                onSuccess = { r: SendCodeResult ->
                    when (r) {
                        is SendCodeResult.Ok -> {
                            _state.update { it.copy(
                                step = PhoneStep.Code,
                                sending = false,
                                error = null,
                                // 回显验证码 → 预填，省去手输
                                code = r.devCode ?: it.code,
                            ) }
                            // The countdown uses the server's resendAfter; negative values are
                            // clamped to zero in startCountdown.
                            startCountdown(r.resendAfter)
                        }
                        is SendCodeResult.Error -> {
                            _state.update { it.copy(sending = false, error = r.message) }
                            // Only this error code starts a local countdown; other errors leave
                            // resend available at once.
                            if (r.code == "rate_limited") {
                                // 真限流：按 60s 倒计时防重复点击
                                startCountdown(60)
                            }
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(sending = false, error = netErrorMessage(e)) }
                },
            )
        }
    }

    fun login(onSuccess: () -> Unit) {
        val s = _state.value
        if (s.loggingIn) return
        if (!s.codeValid) {
            _state.update { it.copy(error = "请输入 6 位验证码") }
            return
        }
        _state.update { it.copy(loggingIn = true, error = null) }
        viewModelScope.launch {
            // runCatching turns thrown exceptions into onFailure, so loggingIn is reset on every
            // path.
            runCatching { repo.phoneLogin(s.phone, s.code) }.fold(
                onSuccess = { result: PhoneLoginResult ->
                    when (result) {
                        is PhoneLoginResult.Ok -> {
                            _state.update { it.copy(loggingIn = false) }
                            onSuccess()
                        }
                        is PhoneLoginResult.Error -> {
                            _state.update { it.copy(loggingIn = false, error = result.message) }
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(loggingIn = false, error = netErrorMessage(e)) }
                },
            )
        }
    }

    private fun startCountdown(seconds: Int) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // With seconds = 3 it publishes 3, 2, 1, 0 one second apart; with 0 it publishes 0
            // once and the loop never runs.
            var remaining = seconds.coerceAtLeast(0)
            _state.update { it.copy(countdown = remaining) }
            while (remaining > 0) {
                delay(1_000)
                remaining--
                _state.update { it.copy(countdown = remaining) }
            }
        }
    }

    // ── 高级连接覆层 ─────────────────────────
    fun openAdvanced() {
        // Only blank fields are prefilled, and only in debug builds, so typed values are never
        // overwritten.
        _state.update { s -> s.copy(
            advancedOpen = true,
            advServerUrl = s.advServerUrl.ifBlank { if (BuildConfig.DEBUG) DEBUG_URL else "" },
            advUsername = s.advUsername.ifBlank { if (BuildConfig.DEBUG) DEBUG_USER else "" },
            advAccessCode = s.advAccessCode.ifBlank { if (BuildConfig.DEBUG) DEBUG_CODE else "" },
            advError = null,
        ) }
    }

    fun closeAdvanced() { _state.update { it.copy(advancedOpen = false, advError = null) } }

    fun onAdvServerUrl(v: String) { _state.update { it.copy(advServerUrl = v, advError = null) } }

    fun onAdvUsername(v: String) { _state.update { it.copy(advUsername = v, advError = null) } }

    fun onAdvAccessCode(v: String) { _state.update { it.copy(advAccessCode = v, advError = null) } }

    /** 高级覆层：接入码登录 → 成功后回调 */
    fun connectAdvanced(onSuccess: () -> Unit) {
        val s = _state.value
        // isBlank also rejects whitespace-only input; the URL format is not checked here.
        if (s.advServerUrl.isBlank() || s.advUsername.isBlank() || s.advAccessCode.isBlank()) {
            _state.update { it.copy(advError = "请填写服务器地址、用户名和访问码") }
            return
        }
        _state.update { it.copy(advConnecting = true, advError = null) }
        viewModelScope.launch {
            runCatching {
                // The return value is ignored; success means only that login did not throw.
                repo.login(s.advServerUrl, s.advUsername, s.advAccessCode)
            }.onSuccess {
                _state.update { it.copy(advancedOpen = false, advConnecting = false) }
                onSuccess()
            }.onFailure { e ->
                _state.update { it.copy(advConnecting = false, advError = e.message ?: "登录失败") }
            }
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }

    companion object {
        // 调试包预填（仅 debug）
        private const val DEBUG_URL = "http://203.0.113.10:2200"
        private const val DEBUG_USER = "demo"
        private const val DEBUG_CODE = "YOUR_ACCESS_CODE"
    }
}
