/*
 * Binds one file to the open callback, giving a no-argument action.
 */
package ai.zhen.ui.deliverable

import ai.zhen.domain.model.FileInfo

private class FileListOpenAction(
    private val onOpen: (FileInfo) -> Unit,
    private val file: FileInfo,
) : () -> Unit {
    override fun invoke() = onOpen(file)
}
