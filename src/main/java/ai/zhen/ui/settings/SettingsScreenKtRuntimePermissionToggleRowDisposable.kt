package ai.zhen.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class `SettingsScreenKt$RuntimePermissionToggleRow$lambda$71$lambda$70$$inlined$onDispose$1`(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Undoes the observer registration when the effect ends, stopping further lifecycle callbacks.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
