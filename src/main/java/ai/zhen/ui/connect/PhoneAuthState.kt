/*
 * Holds the immutable state of the phone-code login page, with derived checks for the phone number
 * and the code. It also maps a failed request's exception to a Chinese message. In netErrorMessage
 * the timeout and connection branches come before the IOException branch because those exceptions
 * extend IOException; moving that branch up would swallow them.
 */
package ai.zhen.ui.connect

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** The login page's two steps: enter the phone number, then the code sent to it. */
enum class PhoneStep { Phone, Code }

/**
 * Phone-code login page state plus the advanced overlay (server URL + username + access code).
 * [countdown] is the seconds left before a code may be sent again.
 */
data class PhoneAuthState(
    val step: PhoneStep = PhoneStep.Phone,
    val phone: String = "",
    val code: String = "",
    val sending: Boolean = false,
    val loggingIn: Boolean = false,
    val countdown: Int = 0,
    val error: String? = null,
    val advancedOpen: Boolean = false,
    val advServerUrl: String = "",
    val advUsername: String = "",
    val advAccessCode: String = "",
    val advConnecting: Boolean = false,
    val advError: String? = null,
) {
    /** A mainland mobile number: 11 digits starting with 1. */
    val phoneValid: Boolean get() = phone.length == 11 && phone.startsWith("1")

    /**
     * Only the length is checked, so any six characters count as a valid code.
     */
    val codeValid: Boolean get() = code.length == 6
}

/** A user-facing message for a request that failed before the server answered with an error body. */
fun netErrorMessage(e: Throwable): String = when (e) {
    is SocketTimeoutException -> "连接超时，请稍后再试"
    is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
    is HttpException -> "服务器错误（HTTP ${e.code()}）"
    is IOException -> "网络错误，请稍后再试"
    else -> e.message ?: "请求失败，请稍后再试"
}
