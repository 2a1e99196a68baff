/*
 * Decides whether the server offers a newer build and exposes the result as a state flow for a
 * dialog. check fetches the manifest through the injected suspend function on the injected scope.
 * A newer version code fills available; otherwise only a manual check writes a notice, for both
 * the up-to-date case and a failure. dismiss resets both fields together. The version code is a
 * constructor parameter so tests can pass their own.
 */
package ai.zhen.ui.update

import ai.zhen.BuildConfig
import ai.zhen.data.remote.AppManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the update dialog shows: a newer release, or the outcome of a manual check. */
data class UpdateUiState(val available: AppManifest? = null, val notice: String? = null)

/**
 * Checks the server's app manifest (usually `repository::appManifest`) against the running
 * build's version code. Automatic checks stay silent unless a newer release exists.
 */
class UpdateController(
    private val fetchManifest: suspend () -> AppManifest,
    private val scope: CoroutineScope,
    private val currentVersionCode: Int = BuildConfig.VERSION_CODE,
) {
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /** A manual check also says when the app is already current or the check failed. */
    fun check(manual: Boolean = false) {
        // Every call launches its own coroutine on the caller's scope, and earlier checks are not
        // cancelled, so two quick checks both write state.
        scope.launch {
            runCatching { fetchManifest() }
                .onSuccess { m ->
                    when {
                        // A newer release takes priority: even a manual check then sets only
                        // available and no notice.
                        isNewer(m) -> _state.update { it.copy(available = m) }
                        manual -> _state.update { it.copy(notice = "已是最新版本 v${BuildConfig.VERSION_NAME}") }
                    }
                }
                .onFailure { e -> if (manual) _state.update { it.copy(notice = e.message ?: "检查更新失败") } }
        }
    }

    /**
     * The comparison is strict, so an equal code is not newer: with a current code of 12, a
     * manifest code of 12 gives false and 13 gives true.
     */
    fun isNewer(manifest: AppManifest): Boolean = manifest.versionCode > currentVersionCode

    /**
     * Dismissing clears available and notice together, so closing either dialog resets the whole
     * state.
     */
    fun dismiss() = _state.update { UpdateUiState() }
}
