/*
 * Immutable library screen state; the visible list is recomputed from all, query and category on
 * every read rather than stored.
 */
package ai.zhen.ui.library

import ai.zhen.domain.model.Deliverable

data class LibraryState(
    val all: List<Deliverable> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val query: String = "",
    val category: DeliverableCategory = DeliverableCategory.ALL,
) {
    /** 按分类与搜索词过滤后、按修改时间倒序的可见列表 */
    val visible: List<Deliverable>
        get() {
            // A whitespace-only query matches everything; with WORD and "rep", "Report.DOCX"
            // stays, "rep.pdf" drops, and results run newest mtime first.
            val q = query.trim()
            return all.filter { d ->
                (category == DeliverableCategory.ALL || DeliverableCategory.of(d.ext) == category) &&
                    (q.isBlank() || d.name.contains(q, ignoreCase = true))
            }.sortedByDescending { it.mtime }
        }
}
