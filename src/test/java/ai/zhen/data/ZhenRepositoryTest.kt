/*
 * Tests ZhenRepository's HTTP result mapping against a MockWebServer. Replies are queued first and
 * served strictly in queue order, so each assertion consumes the next reply. The "zhen.server"
 * property points the default server at the mock, and TokenStore runs on Robolectric's application
 * context. The cases cover error envelopes and fallback messages, session rules, the deliverables
 * cache, and the ASR status codes.
 */
package ai.zhen.data

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android Application that TokenStore needs.
 */
@RunWith(RobolectricTestRunner::class)
class ZhenRepositoryTest {
    private val server = MockWebServer()
    private lateinit var store: TokenStore
    private lateinit var repo: ZhenRepository

    @Before
    fun setUp() {
        server.start()
        // The phone-code endpoints always use the default server; point it at the mock.
        System.setProperty("zhen.server", server.url("/").toString())
        // Each test builds a fresh TokenStore over the same application, and both OkHttpClient
        // parameters take plain default clients.
        store = TokenStore(RuntimeEnvironment.getApplication())
        repo = ZhenRepository(store, OkHttpClient(), OkHttpClient())
    }

    @After
    fun tearDown() {
        System.clearProperty("zhen.server")
        server.shutdown()
    }

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun phoneCodeResultsAndErrorsFromEnvelope() = runBlocking {
        // The four replies are used by the four calls below in this order.
        reply(429, """{"error":{"code":"rate_limited","message":"请求过于频繁"}}""")
        reply(400, "<html>bad gateway</html>")
        reply(200, """{"resendAfter":30,"devCode":"123456"}""")
        reply(401, """{"error":{"code":"bad_code","message":"验证码错误"}}""")
        assertEquals(SendCodeResult.Error("rate_limited", "请求过于频繁"), repo.sendCode("13800000000"))
        // A non-JSON body has no envelope to read, so the repository falls back to code "error"
        // and a generic message.
        assertEquals(SendCodeResult.Error("error", "请求失败，请稍后再试"), repo.sendCode("13800000000"))
        // The surrounding spaces are stripped, and the third request's body below shows the
        // trimmed phone.
        assertEquals(SendCodeResult.Ok(30, "123456"), repo.sendCode(" 13800000000 "))
        assertEquals(PhoneLoginResult.Error("bad_code", "验证码错误"), repo.phoneLogin("13800000000", "000000"))
        // The first two takeRequest calls discard earlier requests, so the body checked is the
        // third one, the successful send.
        assertEquals("""{"phone":"13800000000"}""", server.run { takeRequest(); takeRequest(); takeRequest() }.body.readUtf8())
        // A failed login leaves no session behind.
        assertFalse(repo.hasSession())
    }

    @Test
    fun sessionNeedsTokenAndServerUrl() = runBlocking {
        assertFalse(repo.hasSession())
        store.saveSession("tok", "me")
        // Per this assertion, a saved token alone is not a session without a saved server.
        assertFalse(repo.hasSession()) // token without a saved server
        repo.logout()
        reply(200, """{"token":"tok2"}""")
        // A successful login stores the token, the trimmed phone as username, and the default
        // server URL, which is the mock here.
        assertTrue(repo.phoneLogin(" 13800000000", "123456") is PhoneLoginResult.Ok)
        assertTrue(repo.hasSession())
        assertEquals("13800000000", repo.currentUsername())
        assertEquals(server.url("/").toString(), repo.savedServerUrl())
        repo.logout()
        assertFalse(repo.hasSession())
        System.clearProperty("zhen.server")
        // Once the property is cleared, the built-in default must be HTTPS.
        assertTrue(repo.defaultServerUrl.startsWith("https://")) // login codes and tokens go over TLS
    }

    @Test
    fun watchAndScanErrorsFromEnvelope() = runBlocking {
        repo.configure(server.url("/").toString())
        reply(503, """{"error":{"code":"not_configured","message":"未开启监控"}}""")
        reply(200, """{"subscription":{"id":"s1","companyName":"甲公司"}}""")
        // A 500 with an empty body maps to the network-error message, not to the envelope
        // fallback.
        reply(500)
        reply(200, """{"summary":{"scanned":2,"changed":1}}""")
        // An envelope with a code but no message keeps the code and fills in the generic message.
        reply(429, """{"error":{"code":"rate_limited"}}""")
        assertEquals(WatchResult.Error("not_configured", "未开启监控"), repo.addCompanyWatch("甲公司"))
        assertEquals("甲公司", (repo.addCompanyWatch(" 甲公司 ") as WatchResult.Ok).subscription.companyName)
        assertEquals(WatchResult.Error("error", "网络错误，请稍后再试"), repo.addCompanyWatch("乙"))
        assertEquals(1, (repo.scanCompanyWatchesNow() as ScanResult.Ok).summary.changed)
        assertEquals(ScanResult.Error("rate_limited", "请求失败，请稍后再试"), repo.scanCompanyWatchesNow())
    }

    @Test
    fun deliverablesCachedUntilForcedOrEnterpriseSwitchedOrLoggedOut() = runBlocking {
        repo.configure(server.url("/").toString())
        // Four replies are queued, but the assertions make five calls. The second call is answered
        // from the cache, which the request count of 4 at the end confirms.
        repeat(4) { reply(200, """[{"path":"out/a$it.pdf","name":"a$it.pdf","ext":"pdf"}]""") }
        assertEquals("a0.pdf", repo.listDeliverables().single().name)
        assertEquals("a0.pdf", repo.listDeliverables().single().name)
        assertEquals("a1.pdf", repo.listDeliverables(forceRefresh = true).single().name)
        repo.selectEnterprise("e2")
        assertEquals("a2.pdf", repo.listDeliverables().single().name)
        repo.logout() // the next user must not see this user's list
        assertEquals("a3.pdf", repo.listDeliverables().single().name)
        assertEquals(4, server.requestCount)
    }

    @Test
    fun asrStatusCodes() = runBlocking {
        // Before configure, no request is sent and the result is a network error.
        assertEquals("network", (repo.transcribeAudio(ByteArray(4)) as AsrResult.Error).code) // not configured
        repo.configure(server.url("/").toString())
        reply(200, """{"text":"你好"}""")
        reply(501)
        reply(503)
        reply(500)
        assertEquals(AsrResult.Ok("你好"), repo.transcribeAudio(ByteArray(4)))
        // 501 maps to not_configured, 503 to loading and 500 to error.
        assertEquals(
            listOf("not_configured", "loading", "error"),
            List(3) { (repo.transcribeAudio(ByteArray(4)) as AsrResult.Error).code },
        )
        // takeRequest returns the first queued request, the successful one, whose path carries the
        // zh language query.
        assertEquals("/v1/asr?language=zh", server.takeRequest().path)
    }
}
