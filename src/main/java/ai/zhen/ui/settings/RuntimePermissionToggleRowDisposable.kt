/*
 * Keeps a lifecycle owner and its observer together as a DisposableEffect result; disposal
 * unregisters that one observer from that owner and nothing else.
 */
package ai.zhen.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RuntimePermissionToggleRowDisposable(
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
