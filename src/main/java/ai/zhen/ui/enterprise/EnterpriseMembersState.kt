package ai.zhen.ui.enterprise

import ai.zhen.domain.model.EnterpriseMemberDto

/** Members screen state: the enterprise's members, and whether a load or a write runs. */
data class EnterpriseMembersState(
    val members: List<EnterpriseMemberDto> = emptyList(),
    val loading: Boolean = true,
    /** An add or update is running. */
    val busy: Boolean = false,
    val error: String? = null,
)
