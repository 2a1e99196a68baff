package ai.zhen.ui.common.cards

/**
 * Callback a card uses to watch a company and to read its watch status.
 */
interface WatchCompanyHandler {
    fun watch(companyName: String)

    /**
     * Takes the same company-name key as watch and returns the current button state.
     */
    fun statusOf(companyName: String): WatchButtonStatus
}
