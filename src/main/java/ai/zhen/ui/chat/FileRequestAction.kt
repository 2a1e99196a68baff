package ai.zhen.ui.chat

import ai.zhen.ui.common.FileActionsController

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 将路径交给文件动作控制器。 */
@Composable
private fun FileRequestAction(fileActions: FileActionsController): (String) -> Unit =
    remember(fileActions) { { path: String -> fileActions.request(path) } }
