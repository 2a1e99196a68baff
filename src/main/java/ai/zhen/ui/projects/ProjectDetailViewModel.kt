/*
 * Loads one project's detail for the current enterprise into a single state flow, then applies
 * plan-item and KPI edits back into that state. load runs when the view model is created: it
 * resolves the enterprise, reads today's data, KPIs, the plan, each KPI's readings in parallel and
 * the decisions, then replaces the state in one step. The write methods reuse the enterpriseId
 * stored by load. They share busyItemId as a guard, so only one write is in flight at a time.
 */
package ai.zhen.ui.projects

import ai.zhen.data.ZhenRepository
import ai.zhen.domain.model.UpdatePlanItemRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** "项目详情"直接写动作的承载页 —— 推进/指派/收口。 */
class ProjectDetailViewModel(
    private val repo: ZhenRepository,
    private val projectId: String,
    initialTitle: String,
) : ViewModel() {

    private val _state = MutableStateFlow(ProjectDetailState(title = initialTitle))
    val state: StateFlow<ProjectDetailState> = _state.asStateFlow()

    /**
     * Set by load once the enterprise context resolves; every write method passes this value to
     * the repository.
     */
    private var enterpriseId: String = ""

    /**
     * The fetch starts at construction, so the title shows initialTitle until the project is
     * found.
     */
    init { load() }

    fun load() {
        // Copies the current state, so earlier data stays visible during a reload; only loading
        // and error change.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                // With no current enterprise this throws, and onFailure shows that message.
                val eid = repo.loadEnterpriseContext().currentEnterpriseId
                    ?: error("未选择企业")
                enterpriseId = eid
                val today = repo.getEnterpriseToday(eid)
                // Null when today's list lacks this project; the title then falls back to the
                // current one.
                val progress = today.projects.find { it.project.id == projectId }
                val kpis = repo.getEnterpriseKpis(eid, projectId)
                val plan = repo.getEnterprisePlan(eid, projectId)
                // coroutineScope waits for every reading fetch. Each fetch turns its own failure
                // into an empty list, so one bad KPI does not fail the page: with three KPIs and
                // the second failing, the map still has three entries and the second is empty.
                val readingsByKpi = coroutineScope {
                    kpis.map { kpi ->
                        async {
                            kpi.id to runCatching { repo.getEnterpriseKpiReadings(eid, kpi.id) }
                                .getOrDefault(emptyList())
                        }
                    }.awaitAll().toMap()
                }
                // Decisions are optional: a failed fetch leaves both decision lists empty.
                val decisions = runCatching { repo.getEnterpriseProjectDecisions(eid, projectId) }
                    .getOrDefault(emptyList())
                // Builds a new state, so fields not named take the class defaults. Statuses other
                // than the four listed fall into neither decision list. Resolved decisions run
                // newest decidedAt first, and those without one come last.
                ProjectDetailState(
                    title = progress?.project?.title ?: _state.value.title,
                    progress = progress,
                    kpis = kpis,
                    kpiReadings = readingsByKpi,
                    plan = plan,
                    deliverables = today.latestDeliverables.filter { it.projectId == projectId },
                    pendingDecisions = decisions.filter { it.status == "pending" || it.status == "needs_material" },
                    resolvedDecisions = decisions.filter { it.status == "approved" || it.status == "rejected" }
                        .sortedByDescending { it.decidedAt ?: "" },
                    loading = false,
                )
            }.onSuccess { _state.value = it }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /** 推进节点状态（仅更新 status，负责人/截止日留空不改）。 */
    fun setPlanStatus(itemId: String, status: String) {
        // A call made while any item or KPI is busy is dropped, not queued.
        if (_state.value.busyItemId != null) return
        _state.update { it.copy(busyItemId = itemId, error = null) }
        viewModelScope.launch {
            runCatching {
                // On success, only the matching plan entry is replaced with the item the server
                // returns.
                repo.updateEnterprisePlanItem(enterpriseId, itemId, UpdatePlanItemRequest(status = status))
            }.onSuccess { updated ->
                _state.update { s -> s.copy(plan = s.plan.map { if (it.id == itemId) updated else it }, busyItemId = null) }
            }.onFailure { e -> _state.update { it.copy(busyItemId = null, error = e.message ?: "更新失败") } }
        }
    }

    /** 改节点负责人。 */
    fun setPlanOwner(itemId: String, owner: String) {
        if (_state.value.busyItemId != null) return
        _state.update { it.copy(busyItemId = itemId, error = null) }
        viewModelScope.launch {
            runCatching {
                // The owner is trimmed before sending.
                repo.updateEnterprisePlanItem(enterpriseId, itemId, UpdatePlanItemRequest(owner = owner.trim()))
            }.onSuccess { updated ->
                _state.update { s -> s.copy(plan = s.plan.map { if (it.id == itemId) updated else it }, busyItemId = null) }
            }.onFailure { e -> _state.update { it.copy(busyItemId = null, error = e.message ?: "更新失败") } }
        }
    }

    /** 改节点截止日（ISO 时刻）。 */
    fun setPlanDue(itemId: String, dueAtIso: String) {
        if (_state.value.busyItemId != null) return
        _state.update { it.copy(busyItemId = itemId, error = null) }
        viewModelScope.launch {
            runCatching {
                // The timestamp is sent as given; nothing here parses or checks it.
                repo.updateEnterprisePlanItem(enterpriseId, itemId, UpdatePlanItemRequest(dueAt = dueAtIso))
            }.onSuccess { updated ->
                _state.update { s -> s.copy(plan = s.plan.map { if (it.id == itemId) updated else it }, busyItemId = null) }
            }.onFailure { e -> _state.update { it.copy(busyItemId = null, error = e.message ?: "更新失败") } }
        }
    }

    /** 手动录入一次指标当前值；成功后重拉该 KPI 的读数。 */
    fun setKpiCurrent(kpiId: String, current: Double) {
        if (_state.value.busyItemId != null) return
        // KPI ids and plan item ids share busyItemId, so a KPI edit also blocks plan edits.
        _state.update { it.copy(busyItemId = kpiId, error = null) }
        viewModelScope.launch {
            runCatching {
                // updated may be null; the existing KPI is then kept.
                val updated = repo.updateEnterpriseKpiCurrent(enterpriseId, kpiId, current)
                // A failed refresh does not undo the saved value; this KPI's readings become an
                // empty list.
                val readings = runCatching { repo.getEnterpriseKpiReadings(enterpriseId, kpiId) }
                    .getOrDefault(emptyList())
                updated to readings
            }.onSuccess { (updated, readings) ->
                _state.update { s ->
                    s.copy(
                        kpis = s.kpis.map { if (it.id == kpiId) updated ?: it else it },
                        kpiReadings = s.kpiReadings + (kpiId to readings),
                        busyItemId = null,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(busyItemId = null, error = e.message ?: "更新失败") } }
        }
    }
}
