package ai.zhen.ui.deliverable

class FileListItemKeyLambda(
    private val key: ((item: ai.zhen.domain.model.FileInfo) -> Any),
    private val items: List<ai.zhen.domain.model.FileInfo>,
) : (Int) -> Any {
    /**
     * The key comes from the item at that position; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
