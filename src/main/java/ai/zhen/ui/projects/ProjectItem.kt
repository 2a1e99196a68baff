/*
 * Holds one project list row: a thread summary plus its vertical, wizard flag and ready-formatted
 * display text.
 */
package ai.zhen.ui.projects

import ai.zhen.domain.model.ThreadSummary

data class ProjectItem(
    val thread: ThreadSummary,
    val vertical: String,
    val isWizard: Boolean,
    /** 所属公司。 */
    val companyName: String,
    /** 状态全词显示。 */
    val statusLabel: String,
    /** 「N 小时前」类相对时间。 */
    val relativeTime: String,
)
