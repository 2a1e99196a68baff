package ai.zhen.data

import ai.zhen.data.remote.LoginResponse

/** Outcome of signing in with a phone code. */
sealed interface PhoneLoginResult {
    data class Ok(val response: LoginResponse) : PhoneLoginResult
    data class Error(val code: String, val message: String) : PhoneLoginResult
}
