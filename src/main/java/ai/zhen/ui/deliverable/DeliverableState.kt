package ai.zhen.ui.deliverable

import ai.zhen.domain.model.FileInfo

/** Deliverables screen: the workspace's files, newest first. */
data class DeliverableState(
    val files: List<FileInfo> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
