/*
 * Shows an existing chat thread and lets the user keep talking in it. It collects three ViewModel
 * flows and reports this thread as the presence focus. Everything sits inside a modal drawer whose
 * actions close the drawer before they run. A column stacks the top bar, presence bar, unverified
 * chip, transcript, any pending approval or input card, status bar and composer. Every user action
 * is routed back to the ViewModel or to the navigation callbacks, and the file-actions host is
 * layered above the column.
 */
package ai.zhen.ui.chat

import ai.zhen.ZhenApp
import ai.zhen.domain.model.AssistantMessageItem
import ai.zhen.ui.common.ApprovalCard
import ai.zhen.ui.common.ComposerPill
import ai.zhen.ui.common.FileActionsHost
import ai.zhen.ui.common.GlassTopBar
import ai.zhen.ui.common.LocationRequestCard
import ai.zhen.ui.common.PresenceHandoffBar
import ai.zhen.ui.common.ThreadTranscript
import ai.zhen.ui.common.UnverifiedChip
import ai.zhen.ui.common.UserInputCard
import ai.zhen.ui.common.WorkingStatusBar
import ai.zhen.ui.common.countUnverified
import ai.zhen.ui.common.rememberComposerAttach
import ai.zhen.ui.common.rememberFileActions
import ai.zhen.ui.shell.DrawerActions
import ai.zhen.ui.shell.ShellState
import ai.zhen.ui.templates.AgentMarketSheet
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/** 线程交互界面：打开现有对话的续聊入口。 */
@Composable
fun ChatThreadScreen(
    viewModel: ChatViewModel,
    threadId: String,
    title: String,
    shellState: ShellState,
    drawerActions: DrawerActions,
    onOpenDeliverables: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenThreadById: (String, String) -> Unit = { _, _ -> },
    onStartWizard: () -> Unit = {}
) {
    // ui drives the title, transcript items, pending cards and running flag; collecting with
    // lifecycle pauses updates while the screen is not at least started.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val attachments by viewModel.attachments.collectAsStateWithLifecycle()
    // restore is handed to the composer, and the composer clears it through clearRestore once it
    // has been used.
    val restore by viewModel.restore.collectAsStateWithLifecycle()
    // The drawer starts closed, and gesture handling below is tied to its open state.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The context is only used to reach the application's container for presence.
    val ctx = LocalContext.current
    // 文件下载交给 ViewModel，动作弹层由 FileActionsHost 承载。
    val fileActions = rememberFileActions(scope) { path, dest -> viewModel.downloadFile(path, dest) }

    // 进入线程时上报在场焦点；标题为空时退回传入的标题。
    val presence = remember { (ctx.applicationContext as ZhenApp).container.presence }
    // The effect restarts whenever the thread id, the loaded title or the passed title changes, so
    // focus is re-reported with the current label. For example, a ui.title of "  " is blank, so
    // the passed title is sent instead.
    LaunchedEffect(threadId, ui.title, title) {
        presence.setFocus(threadId, ui.title?.takeIf { it.isNotBlank() } ?: title)
    }
    // Peers from presence feed the handoff bar below.
    val peers by presence.peers.collectAsStateWithLifecycle()

    // Files picked in the composer go to viewModel.attach, and the resulting list comes back
    // through the attachments flow.
    val onAddAttachment = rememberComposerAttach { name, mime, uri, bytes ->
        viewModel.attach(name, mime, uri, bytes)
    }
    // Local flag for the agent sheet; choosing an entry or dismissing the sheet resets it.
    var showAgentMarket by remember { mutableStateOf(false) }
    // 抽屉里的动作先关闭抽屉再执行。
    val actions = drawerActions.copy(
        onNewChat = { scope.launch { drawerState.close() }; drawerActions.onNewChat() },
        onProjects = { scope.launch { drawerState.close() }; drawerActions.onProjects() },
        onTemplates = { scope.launch { drawerState.close() }; drawerActions.onTemplates() },
        onLibrary = { scope.launch { drawerState.close() }; drawerActions.onLibrary() },
        onSettings = { scope.launch { drawerState.close() }; drawerActions.onSettings() },
        onOpenThread = { thread -> scope.launch { drawerState.close() }; drawerActions.onOpenThread(thread) },
        onOpenBilling = { scope.launch { drawerState.close() }; onOpenBilling() }
    )

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Color.Transparent) {
                // The drawer content gets the wrapped actions, so each one closes the drawer
                // first.
                ChatDrawerContent(shellState, actions)
            }
        },
        drawerState = drawerState,
        // 只在抽屉打开时允许手势，避免与正文横向滑动冲突。
        gesturesEnabled = drawerState.isOpen
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                GlassTopBar {
                    // Opening the drawer is a suspending animation, so it is launched in the
                    // composition scope.
                    IconButton(onClick = { scope.launch { drawerState.open() } }) {
                        Icon(Icons.Default.Menu, contentDescription = null)
                    }
                    // Uses the same blank-title fallback as the presence report.
                    Text(ui.title?.takeIf { it.isNotBlank() } ?: title)
                    // This button calls the unwrapped onNewChat and does not touch the drawer.
                    IconButton(onClick = drawerActions.onNewChat) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                    IconButton(onClick = onOpenDeliverables) {
                        Icon(Icons.Default.List, contentDescription = null)
                    }
                }
                // The bar gets the current thread id; onOpenThreadById defaults to doing nothing.
                PresenceHandoffBar(peers, threadId, onOpenThreadById)

                // 最后一条助手回复里未核实的内容数。
                val unverified = remember(ui.items) {
                    // Only the latest AssistantMessageItem is counted, and null is passed when
                    // there is none. The value is recomputed only when ui.items changes by
                    // equality.
                    countUnverified(ui.items.filterIsInstance<AssistantMessageItem>().lastOrNull()?.content)
                }
                // The chip row is left out entirely when the count is zero.
                if (unverified > 0) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        UnverifiedChip(unverified)
                    }
                }

                // Arguments are positional, so their order must match ThreadTranscript's
                // parameters. weight(1f) gives the transcript all remaining height, which keeps
                // the cards and composer pinned below it.
                ThreadTranscript(
                    ui,
                    Modifier.weight(1f).fillMaxWidth(),
                    fileActions::open,
                    onOpenBilling,
                    viewModel::retry,
                    viewModel::loadMore,
                    { viewModel.send(it) },
                    viewModel::rateMessage
                )

                // The card is shown only while an approval is pending; both buttons resolve the
                // same approvalId, with true to approve and false to deny.
                ui.pendingApproval?.let { approval ->
                    ApprovalCard(
                        approval.toolName,
                        approval.reason,
                        { viewModel.resolveApproval(approval.approvalId, true) },
                        { viewModel.resolveApproval(approval.approvalId, false) },
                        Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }

                // Only the exact type "location" gets the location card; any other type gets the
                // generic card.
                ui.pendingUserInput?.let { input ->
                    if (input.inputType == "location") {
                        LocationRequestCard(
                            input.prompt,
                            { viewModel.submitUserInput(input.inputId, it) },
                            Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                        )
                    } else {
                        // Only option labels are shown, and an empty list is passed when options
                        // is null.
                        UserInputCard(
                            input.prompt,
                            input.options?.map { it.label } ?: emptyList(),
                            { viewModel.submitUserInput(input.inputId, it) },
                            Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                        )
                    }
                }

                // The status bar reads its state from the whole ui object.
                WorkingStatusBar(ui)

                // 运行中发送的内容作为引导插入当前轮，否则作为新消息发送。
                ComposerPill(
                    onSend = { if (ui.isRunning) viewModel.steer(it) else viewModel.send(it) },
                    running = ui.isRunning,
                    onStop = viewModel::stop,
                    placeholder = "补充或提问…",
                    attachments = attachments,
                    onAddAttachment = onAddAttachment,
                    onOpenAgents = { showAgentMarket = true },
                    onRemoveAttachment = viewModel::removeAttachment,
                    restore = restore,
                    onRestoreConsumed = viewModel::clearRestore
                )

                // The sheet closes before the choice is handled. A flagship entry starts the
                // wizard; any other entry sends its seed as a message, and nothing is sent when
                // the seed is null.
                if (showAgentMarket) {
                    AgentMarketSheet(
                        { t ->
                            showAgentMarket = false
                            if (t.flagship) {
                                onStartWizard()
                            } else {
                                t.seed?.let { viewModel.send(it) }
                            }
                        },
                        { showAgentMarket = false }
                    )
                }
            }
            // Placed after the Column inside the Box, so its action overlay draws above the whole
            // thread.
            FileActionsHost(fileActions)
        }
    }
}
