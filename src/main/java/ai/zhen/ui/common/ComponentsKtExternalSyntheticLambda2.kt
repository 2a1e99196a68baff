package ai.zhen.ui.common

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captured values are passed unchanged on every invoke call.
 */
class ComponentsKtExternalSyntheticLambda2(
    val textA: String,
    val textB: String,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changedDefault: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, value: Any?): Any? {
        // Casts throw ClassCastException unless called with a Composer and an Int.
        return componentsContent(textA, textB, onFirst, onSecond, modifier, changed, changedDefault, composer as Composer, value as Int)
    }
}
