/*
 * Holds the settings screen's account, server and billing values, with empty defaults.
 */
package ai.zhen.ui.settings

import ai.zhen.domain.model.BillingInfo

data class SettingsState(
    val username: String = "",
    val serverUrl: String = "",
    val managedServer: Boolean = true,
    val billing: BillingInfo? = null,
)
