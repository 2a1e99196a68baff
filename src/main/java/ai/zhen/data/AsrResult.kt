package ai.zhen.data

/** Outcome of speech recognition; [Error.message] is shown to the user. */
sealed interface AsrResult {
    data class Ok(val text: String) : AsrResult
    data class Error(val code: String, val message: String) : AsrResult
}
