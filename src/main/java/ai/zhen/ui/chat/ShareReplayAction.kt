package ai.zhen.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 分享回放 → viewModel.shareReplay（挂起，返回字符串）。 */
@Composable
private fun ShareReplayAction(vm: ChatViewModel): (suspend (String) -> String) =
    remember(vm) { vm::shareReplay }
