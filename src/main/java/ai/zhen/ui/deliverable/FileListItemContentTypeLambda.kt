/*
 * Turns a per-item content-type function into an index-based one over a fixed list.
 */
package ai.zhen.ui.deliverable

import ai.zhen.domain.model.FileInfo

class FileListItemContentTypeLambda(
    private val contentType: (item: FileInfo) -> Any?,
    private val items: List<FileInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
