/*
 * Turns a per-item key function into an index-based one; indexes outside items throw.
 */
package ai.zhen.ui.deliverable

import ai.zhen.domain.model.FileInfo

class FileListItemKeyLambda(
    private val key: ((item: FileInfo) -> Any),
    private val items: List<FileInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
