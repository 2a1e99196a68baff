package ai.zhen.data

/** Outcome of requesting a phone login code. */
sealed interface SendCodeResult {
    /** [resendAfter] seconds until the next request; [devCode] only from development servers. */
    data class Ok(val resendAfter: Int, val devCode: String?) : SendCodeResult
    data class Error(val code: String, val message: String) : SendCodeResult
}
