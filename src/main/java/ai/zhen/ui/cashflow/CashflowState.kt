package ai.zhen.ui.cashflow

import ai.zhen.domain.model.CashAccount
import ai.zhen.domain.model.CashEntry
import ai.zhen.domain.model.CashRunwaySnapshot

/** Cashflow screen state: the runway snapshot, accounts and ledger entries of one enterprise. */
data class CashflowState(
    val snapshot: CashRunwaySnapshot? = null,
    val accounts: List<CashAccount> = emptyList(),
    val entries: List<CashEntry> = emptyList(),
    val loading: Boolean = true,
    /** A mutation (entry, account, balance, settle) is running. */
    val busy: Boolean = false,
    val error: String? = null,
)
