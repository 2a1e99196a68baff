package ai.zhen.ui.projects

/**
 * grouped is recomputed on each read, and groups rank only by their first item's updatedAt, so
 * item order matters.
 */
data class ProjectListState(
    val items: List<ProjectItem> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
) {
    /** Grouped by vertical: [(heading, [items])] sorted by the first item's updatedAt, newest first. */
    val grouped: List<Pair<String, List<ProjectItem>>>
        get() = items
            .groupBy { it.vertical }
            .toList()
            .sortedByDescending { group ->
                group.second.firstOrNull()?.thread?.updatedAt ?: ""
            }
}
