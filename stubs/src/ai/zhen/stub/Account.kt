// Stand-in for the app's backend server: sign-in, billing, app manifest, packs, ASR — for local runs and tests.
package ai.zhen.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Phone codes, username + access-code login, bearer tokens, and each user's credits. */
internal class AuthArea(private val s: StubServer) {
    private class SentCode(val code: String, val sentAt: Long)
    private val codes = HashMap<String, SentCode>()
    private val credits = HashMap<String, Int>()

    fun routes() {
        s.post("v1/auth/send-code", open = true) { c ->
            val phone = c.s("phone")?.trim().orEmpty()
            if (!PHONE.matches(phone)) fail(400, "invalid_phone", "手机号格式不正确")
            val last = codes[phone]
            val wait = last?.let { s.resendAfter - (System.currentTimeMillis() - it.sentAt) / 1000 } ?: 0
            if (wait > 0) fail(429, "rate_limited", "发送太频繁，请 $wait 秒后再试")
            val code = s.digits(6)
            codes[phone] = SentCode(code, System.currentTimeMillis())
            rec("resendAfter" to s.resendAfter, "devCode" to code)
        }
        s.post("v1/auth/phone-login", open = true) { c ->
            val phone = c.s("phone")?.trim().orEmpty()
            val code = c.s("code")?.trim().orEmpty()
            if (!PHONE.matches(phone)) fail(400, "invalid_phone", "手机号格式不正确")
            val sent = codes[phone] ?: fail(400, "code_not_sent", "请先获取验证码")
            if (System.currentTimeMillis() - sent.sentAt > CODE_TTL_MS) fail(400, "code_expired", "验证码已过期，请重新获取")
            if (sent.code != code) fail(400, "invalid_code", "验证码错误")
            codes.remove(phone)
            signIn(phone, "user")
        }
        s.post("v1/auth/login", open = true) { c ->
            val username = c.s("username")?.trim().orEmpty()
            if (username.isBlank()) fail(400, "invalid_request", "请输入用户名")
            if (c.s("accessCode")?.trim() != s.accessCode) fail(401, "invalid_credentials", "用户名或访问码错误")
            signIn(username, "admin")
        }
        s.get("v1/billing/me") { c -> billing(c.user) }
        s.get("v1/app/manifest") {
            rec("versionCode" to s.manifestVersionCode, "versionName" to "1.0.${s.manifestVersionCode}",
                "notes" to "本地替身服务器公布的版本 ${s.manifestVersionCode}")
        }
        s.get("v1/config/packs") {
            val packs = CARD_SPECS.map { rec("id" to it.tool, "name" to it.label, "description" to "触发词：" + it.words.joinToString("、"), "enabled" to true) }
            rec("packs" to packs, "effective" to packs.map { it["id"] }, "restartRequired" to false)
        }
        s.post("v1/asr") { fail(501, "not_configured", "服务器未开启语音识别") }
    }

    fun signIn(username: String, role: String): Rec {
        val token = s.token(24)
        s.tokens[token] = username
        s.enterprise.join(username)
        return rec("token" to token, "role" to role, "expiresAt" to Instant.now().plusSeconds(30L * 86400).toString(),
            "username" to username, "sub" to "u_$username")
    }

    fun billing(user: String): Rec = rec(
        "remaining" to remaining(user), "tierLabel" to "免费版", "unlimited" to false,
        "resetAt" to LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString(),
    )

    /** Takes [cost] credits from [user] and returns what is left. */
    fun spend(user: String, cost: Int): Int {
        val left = (remaining(user) - cost).coerceAtLeast(0)
        credits[user] = left
        return left
    }

    fun remaining(user: String) = credits.getOrPut(user) { FREE_CREDITS }

    companion object {
        val PHONE = Regex("^1[3-9]\\d{9}$")
        const val CODE_TTL_MS = 5 * 60_000L
        const val FREE_CREDITS = 1000
    }
}
