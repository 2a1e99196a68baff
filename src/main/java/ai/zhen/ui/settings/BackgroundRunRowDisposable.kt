/*
 * Pairs a lifecycle owner with the observer added to it and serves as a DisposableEffect result,
 * so disposal removes that exact observer from that owner's lifecycle.
 */
package ai.zhen.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BackgroundRunRowDisposable(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition, so the row stops receiving lifecycle events.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
