package ai.zhen.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 中断当前生成。 */
@Composable
private fun InterruptAction(vm: ChatViewModel): () -> Unit =
    remember(vm) { { vm.interrupt() } }
