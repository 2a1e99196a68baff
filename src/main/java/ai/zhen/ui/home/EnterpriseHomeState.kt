package ai.zhen.ui.home

import ai.zhen.domain.model.EnterpriseMembershipDto
import ai.zhen.domain.model.EnterpriseTodayDto

/**
 * The home workbench: the user's enterprises, the selected one and its today dashboard.
 * [actingDecisionId] / [actingProjectId] mark the decision or project whose write is in flight.
 */
data class EnterpriseHomeState(
    val enterprises: List<EnterpriseMembershipDto> = emptyList(),
    val selectedEnterpriseId: String? = null,
    val today: EnterpriseTodayDto? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val actingDecisionId: String? = null,
    val actingProjectId: String? = null,
)
