package ai.zhen.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 重试。 */
@Composable
private fun RetryAction(vm: ChatViewModel): () -> Unit =
    remember(vm) { { vm.retry() } }
