/*
 * Fills the modal drawer sheet by passing the shared shell state and drawer callbacks to
 * ZhenDrawer, adding no layout of its own.
 */
package ai.zhen.ui.chat

import ai.zhen.ui.shell.DrawerActions
import ai.zhen.ui.shell.ShellState
import ai.zhen.ui.shell.ZhenDrawer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** ModalDrawerSheet 内容，复用 [ZhenDrawer]。 */
@Composable
internal fun ColumnScope.ChatDrawerContent(
    shellState: ShellState,
    actions: DrawerActions,
) {
    ZhenDrawer(state = shellState, actions = actions)
}
