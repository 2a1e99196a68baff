package ai.zhen.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 移除一个附件。 */
@Composable
private fun RemoveAttachmentAction(vm: ChatViewModel): (String) -> Unit =
    remember(vm) { { id -> vm.removeAttachment(id) } }
