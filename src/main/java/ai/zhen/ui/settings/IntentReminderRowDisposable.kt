/*
 * Holds a lifecycle owner and the observer registered on it, serving as a DisposableEffect result
 * whose disposal removes that same observer again.
 */
package ai.zhen.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class IntentReminderRowDisposable(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Detaches the observer once the effect is disposed, so later lifecycle events don't reach it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
