/*
 * Tests the home 问助手 tab. Quick actions and the composer each start a new chat, the reminder card
 * opens reminders, and a presence bar offers a thread that another device has open. threads()
 * counts threads through the repository, so the tests can tell whether a send created one. The
 * presence test seeds server state with raw OkHttp calls before signing in, using a token for
 * 13800138000.
 */
package ai.zhen.ui.home

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.back
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.waitText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home assistant tab (问助手) through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AssistantTabTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private fun threads() = runBlocking { ui.repo.listThreads() }
    private fun compose(text: String) {
        // performTextReplacement overwrites the first editable field instead of appending to it,
        // so each send starts from that exact text.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        ui.clickDesc("发送")
    }

    @Test
    fun quickActionAndComposerEachOpenANewChatWithItsReply() {
        ui.loginByPhone()
        ui.click("问助手")
        ui.click("文档分析")
        ui.waitText("你说：「帮我分析文档", substring = true)
        ui.back()
        ui.click("问助手")
        // A whitespace-only message must not start a thread. The count stays at the one thread
        // made by the quick action.
        compose("   ")
        assertEquals(1, threads().size)
        compose("季度复盘怎么做")
        ui.waitText("你说：「季度复盘怎么做」", substring = true)
        assertEquals(2, threads().size)
    }

    @Test
    fun reminderCardOpensReminders() {
        ui.loginByPhone()
        ui.click("问助手")
        ui.click("今日提醒")
        ui.waitText("立即生成")
    }

    @Test
    fun presenceBarOffersAnotherDevicesThreadAndResumesIt() {
        val http = OkHttpClient()
        val token = stub.server.tokenFor("13800138000")
        // Posts JSON to the stub's base URL with the bearer token and returns the body as text.
        // use closes the response.
        fun post(path: String, json: String) = http.newCall(
            Request.Builder().url(stub.url + path).header("Authorization", "Bearer $token")
                .post(json.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body!!.string() }
        // The new thread's id is taken with a regex from the response: the first "id" field found.
        val id = Regex("\"id\":\"([^\"]+)\"").find(post("v1/threads", """{"title":"季度复盘"}"""))!!.groupValues[1]
        // Reports a desktop device viewing that thread, which the home screen then offers as
        // 电脑上正在看.
        post("v1/presence", """{"deviceId":"pc-1","kind":"desktop","threadId":"$id","title":"季度复盘"}""")

        ui.loginByPhone()
        ui.click("电脑上正在看：季度复盘")
        ui.waitText("补充或提问…")
        // Once the thread is resumed, the presence bar must no longer be shown.
        assertTrue(ui.onAllNodesWithText("电脑上正在看", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
