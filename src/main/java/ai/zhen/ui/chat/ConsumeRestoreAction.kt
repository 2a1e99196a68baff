package ai.zhen.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 消费恢复状态。 */
@Composable
private fun ConsumeRestoreAction(vm: ChatViewModel): () -> Unit =
    remember(vm) { { vm.consumeRestore() } }
