package ai.zhen.ui.shell

import ai.zhen.domain.model.ThreadSummary

/** Everything the left drawer can navigate to / do. One bundle, one source of truth. */
data class DrawerActions(
    val onNewChat: () -> Unit,
    val onProjects: () -> Unit,
    val onTemplates: () -> Unit,
    val onLibrary: () -> Unit,
    val onIntent: () -> Unit = {},
    val onAutomations: () -> Unit = {},
    val onMonitor: () -> Unit = {},
    val onSettings: () -> Unit,
    val onOpenThread: (ThreadSummary) -> Unit,
    val onOpenBilling: () -> Unit = {},
    // thread chrome: rename / delete
    val onRenameThread: (ThreadSummary, String) -> Unit = { _, _ -> },
    val onDeleteThread: (ThreadSummary) -> Unit = {},
)
