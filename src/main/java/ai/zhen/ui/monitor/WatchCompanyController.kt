/*
 * Tracks a button state per company name and adds company watches through the gateway, reporting
 * each outcome as a one-shot message on toast. watch trims the name, marks it SUBMITTING and
 * launches the request on the given scope. It then sets WATCHED or resets to IDLE and emits a
 * message. statusOf reads the same map under the same trimmed key.
 */
package ai.zhen.ui.monitor

import ai.zhen.data.MonitorGateway
import ai.zhen.data.WatchResult
import ai.zhen.ui.common.cards.WatchButtonStatus
import ai.zhen.ui.common.cards.WatchCompanyHandler

import androidx.compose.runtime.mutableStateMapOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * [WatchCompanyHandler] 的标准实现：按企业名记录按钮态，
 * 调 [MonitorGateway.addCompanyWatch] 后经 [toast] 吐提示文案。
 * 宿主 Composable 里用 [rememberWatchCompanyController] 建。
 */
class WatchCompanyController(
    private val repo: MonitorGateway,
    private val scope: CoroutineScope,
) : WatchCompanyHandler {
    /**
     * No replay, so messages emitted while nothing collects are lost; the four-slot buffer lets
     * emit return without waiting on slow collectors.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    private val status = mutableStateMapOf<String, WatchButtonStatus>()

    override fun statusOf(companyName: String): WatchButtonStatus =
        status[companyName.trim()] ?: WatchButtonStatus.IDLE

    override fun watch(companyName: String) {
        val name = companyName.trim()
        // Blocks repeat taps while a request is in flight or already succeeded; an error resets to
        // IDLE, so retrying stays possible.
        if (name.isBlank() || status[name] == WatchButtonStatus.SUBMITTING || status[name] == WatchButtonStatus.WATCHED) return
        status[name] = WatchButtonStatus.SUBMITTING
        scope.launch {
            // 请求抛异常时按离线处理；空白或 HTTP 开头的原始报错换成通用提示
            val msg = when (val r = runCatching { repo.addCompanyWatch(name) }.getOrElse {
                // Thrown exceptions become an "offline" Error, which reaches the else branch
                // below.
                WatchResult.Error(
                    "offline",
                    it.message?.takeIf { m -> m.isNotBlank() && !m.startsWith("HTTP") } ?: "网络似乎不太顺畅，请重试",
                )
            }) {
                is WatchResult.Ok -> {
                    status[name] = WatchButtonStatus.WATCHED
                    "已加入监控：${r.subscription.companyName}，有工商变动会通知你"
                }
                is WatchResult.Error -> {
                    status[name] = WatchButtonStatus.IDLE
                    when (r.code) {
                        "not_configured" -> "服务器暂未开启企业监控，请稍后再试"
                        "bad_request" -> "企业名称无效"
                        else -> r.message.ifBlank { "加入监控失败，请重试" }
                    }
                }
            }
            _toast.emit(msg)
        }
    }
}
