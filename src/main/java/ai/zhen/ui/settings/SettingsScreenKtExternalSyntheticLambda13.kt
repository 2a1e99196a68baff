package ai.zhen.ui.settings

import ai.zhen.ui.update.UpdateController
import androidx.compose.runtime.Composer

// Composable content lambda that forwards its captured arguments to the settings screen.
class `SettingsScreenKt$$ExternalSyntheticLambda13`(
    val viewModel: SettingsViewModel,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val updateController: UpdateController,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Passes the nine captured values, then the composer and its flags, in the content function's
     * parameter order.
     */
    override fun invoke(composer: Composer, composerChanged: Int): Any? {
        return `$r8$lambda$kFtJZGe1H_CzaqClpIRbs_hokOw`(
            viewModel, action1, action2, action3, action4, action5, updateController, changed, defaults,
            composer, composerChanged
        )
    }
}
