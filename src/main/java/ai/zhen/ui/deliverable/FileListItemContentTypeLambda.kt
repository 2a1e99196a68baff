package ai.zhen.ui.deliverable

class FileListItemContentTypeLambda(
    private val contentType: (item: ai.zhen.domain.model.FileInfo) -> Any?,
    private val items: List<ai.zhen.domain.model.FileInfo>,
) : (Int) -> Any? {
    /**
     * The content type comes from the item at that position; a null result passes through
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
