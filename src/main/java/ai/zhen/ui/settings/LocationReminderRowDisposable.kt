/*
 * A DisposableEffect result carrying an owner and an observer, so the effect's cleanup can
 * unregister exactly the observer it added to that lifecycle.
 */
package ai.zhen.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LocationReminderRowDisposable(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Removes the observer on disposal so the owner no longer calls a discarded row.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
