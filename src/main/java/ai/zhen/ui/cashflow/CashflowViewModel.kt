package ai.zhen.ui.cashflow

import ai.zhen.data.ZhenRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashflowViewModel(private val repo: ZhenRepository) : ViewModel() {

    private val _state = MutableStateFlow(CashflowState())
    val state: StateFlow<CashflowState> = _state.asStateFlow()

    private var enterpriseId: String = ""

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val ctx = repo.loadEnterpriseContext()
                val eid = ctx.currentEnterpriseId ?: error("未选择企业")
                // Every mutation targets the enterprise stored here by the most recent successful
                // context load.
                enterpriseId = eid
                val snap = repo.getCashRunway(eid)
                val accounts = repo.listCashAccounts(eid)
                val entries = repo.listCashEntries(eid)
                CashflowState(
                    snapshot = snap,
                    accounts = accounts,
                    entries = entries,
                    loading = false,
                )
            }.onSuccess { next -> _state.value = next }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    private suspend fun refreshData() {
        // Read-modify-write loop to avoid clobbering concurrent updates.
        while (true) {
            val prev = _state.value
            val snap = repo.getCashRunway(enterpriseId)
            val accounts = repo.listCashAccounts(enterpriseId)
            val entries = repo.listCashEntries(enterpriseId)
            val next = prev.copy(snapshot = snap, accounts = accounts, entries = entries)
            // compareAndSet compares whole states, so any change made while the three fetches ran
            // (e.g. an optimistic edit or error) fails the swap and triggers a full refetch. The
            // fields of the kept state survive; only the three fetched fields are replaced.
            if (_state.compareAndSet(prev, next)) break
        }
    }

    private fun mutate(block: suspend () -> Unit, failMsg: String) {
        // A call made while another mutation runs is dropped, not queued, and no error is shown.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val before = _state.value
            runCatching {
                // A request that fails undoes the block's optimistic edit of the lists.
                runCatching { block() }
                    .onFailure { e -> _state.update { it.copy(accounts = before.accounts, entries = before.entries) }; throw e }
                refreshData()
            }.onSuccess { _state.update { s -> s.copy(busy = false) } }
                .onFailure { e -> _state.update { it.copy(busy = false, error = e.message ?: failMsg) } }
        }
    }

    fun addEntry(kind: String, amount: Double, counterparty: String?, note: String?) = mutate({
        repo.createCashEntry(
            enterpriseId = enterpriseId,
            kind = kind,
            amount = amount,
            counterparty = counterparty?.trim()?.takeIf { it.isNotBlank() },
            note = note?.trim()?.takeIf { it.isNotBlank() },
        )
    }, "录入失败")

    fun createAccount(name: String, balance: Double) = mutate({
        repo.createCashAccount(enterpriseId, name, "cash", balance)
    }, "新增账户失败")

    fun updateAccountBalance(accountId: String, balance: Double) = mutate({
        // The new balance shows at once; on success, refreshData then replaces the list with the
        // repository's copy, and on failure mutate brings the previous list back.
        _state.update { s ->
            s.copy(accounts = s.accounts.map { if (it.id == accountId) it.copy(balance = balance) else it })
        }
        repo.updateCashAccountBalance(enterpriseId, accountId, balance)
    }, "更新余额失败")

    fun settleEntry(entryId: String) = mutate({
        // The entry shows as settled at once, before the repository confirms it; on failure
        // mutate brings the previous list back.
        _state.update { s ->
            s.copy(entries = s.entries.map { if (it.id == entryId) it.copy(settled = true) else it })
        }
        repo.settleCashEntry(enterpriseId, entryId)
    }, "标记已收失败")
}
