package ai.zhen.ui.chat

import ai.zhen.data.TokenStore
import ai.zhen.data.ZhenRepository
import ai.zhen.domain.ThreadUiState
import ai.zhen.domain.model.AssistantMessageItem
import ai.zhen.domain.model.ToolResultItem
import ai.zhen.domain.model.UserMessageItem
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val server = MockWebServer()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /** SSE bodies handed out one per connection, so each stage is folded before the next. */
    private val stages = LinkedBlockingQueue<String>()
    private val posts = LinkedBlockingQueue<RecordedRequest>()
    @Volatile private var turnCount = 1
    @Volatile private var visible = 1
    private val store = ViewModelStore()
    @Volatile private var startTurnCode = 200

    private fun item(kind: String, seq: Int, turn: String = "u1", extra: String) =
        """{"kind":"$kind","id":"i$seq","turnId":"$turn","threadId":"t1","seq":$seq,"createdAt":"",$extra}"""

    /** The turn's items on the "server"; only the first [visible] exist so far. */
    private val items = listOf(
        item("user_message", 1, extra = """"content":"查一下公司""""),
        item("tool_call", 8, extra = """"toolCallId":"c1","function":{"name":"company_lookup","arguments":"{}"}"""),
        item("tool_result", 9, extra = """"toolCallId":"c1","output":"ok","card":{"type":"company_lookup","title":"某公司","data":{"name":"某公司"}}"""),
        item("assistant_message", 10, extra = """"content":"你好，世界""""),
    )

    private fun json(body: String) = MockResponse().setBody(body).setHeader("Content-Type", "application/json")

    private fun event(type: String, seq: Int, extra: String = "") =
        """data: {"type":"$type","seq":$seq,"threadId":"t1","turnId":"u1"$extra}""" + "\n\n"

    @Before
    fun setUp() {
        Dispatchers.setMain(main)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val since = url.queryParameter("sinceSeq")?.toLong()
                if (request.method == "POST") posts.add(request)
                return when {
                    url.encodedPath == "/v1/threads/t1" -> json("""{"id":"t1","kind":"code","title":"旧标题","status":"active"}""")
                    url.encodedPath == "/v1/threads/t1/turns" && request.method == "GET" -> json(
                        (1..turnCount).joinToString(",", "[", "]") { """{"id":"u$it","seq":$it,"status":"${if (it == turnCount) "running" else "completed"}"}""" },
                    )
                    url.encodedPath == "/v1/threads/t1/turns" -> MockResponse().setResponseCode(startTurnCode).setBody("""{"turnId":"u9","sessionId":"s"}""")
                    url.encodedPath == "/v1/turns/u1/items" ->
                        json(items.take(visible).filter { Regex("\"seq\":(\\d+)").find(it)!!.groupValues[1].toLong() > (since ?: 0) }.joinToString(",", "[", "]"))
                    url.encodedPath.startsWith("/v1/turns/") -> {
                        val turn = url.pathSegments[2]
                        json("[" + item("user_message", turn.drop(1).toInt() * 100, turn, """"content":"q$turn"""") + "]")
                    }
                    url.encodedPath == "/v1/files" -> json("""{"name":"a.pdf","path":"uploads/a.pdf","mimeType":"application/pdf","size":3}""")
                    url.encodedPath == "/v1/threads/t1/events" ->
                        MockResponse().setBody(stages.poll(20, TimeUnit.SECONDS) ?: "").setHeader("Content-Type", "text/event-stream")
                    else -> MockResponse().setResponseCode(if (request.method == "POST") 200 else 404)
                }
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        store.clear()
        repeat(3) { stages.add("") }
        server.shutdown()
        Dispatchers.resetMain()
        main.close()
    }

    private fun viewModel(): ChatViewModel {
        val repo = ZhenRepository(TokenStore(RuntimeEnvironment.getApplication()), OkHttpClient(), OkHttpClient())
        repo.configure(server.url("/").toString())
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(repo, "t1") as T
        }
        return ViewModelProvider(store, factory)[ChatViewModel::class.java]
    }

    private fun ChatViewModel.await(what: (ThreadUiState) -> Boolean): ThreadUiState =
        runBlocking { withTimeout(15_000) { ui.first(what) } }

    @Test
    fun foldsStreamIntoThreadState() {
        val vm = viewModel()
        val loaded = vm.await { !it.loading }
        assertEquals("旧标题", loaded.title)
        assertTrue(loaded.isRunning)
        assertEquals(1L, loaded.lastSeq)

        // Deltas, a title update and a status change.
        stages.add(event("content.delta", 2, ""","delta":"你好"""") + event("content.delta", 3, ""","delta":"，世界"""") +
            """data: {"type":"thread.updated","seq":4,"threadId":"t1","title":"新标题"}""" + "\n\n" +
            event("turn.status_changed", 5, ""","status":"waiting_approval""""))
        var s = vm.await { it.lastSeq == 5L }
        assertEquals("你好，世界", s.streamingText)
        assertEquals("新标题", s.title)
        assertEquals("waiting_approval", s.status)

        // Approval requested, answered by the user, then resolved.
        stages.add(event("approval.requested", 6, ""","approvalId":"a1","toolName":"write_file","reason":"写入报告""""))
        assertEquals("write_file", vm.await { it.pendingApproval != null }.pendingApproval!!.toolName)
        vm.resolveApproval("a1", true)
        vm.await { it.pendingApproval == null }
        assertEquals("/v1/approvals/a1", posts.poll(5, TimeUnit.SECONDS)!!.path)
        stages.add(event("approval.resolved", 7, ""","approvalId":"a1","approved":true"""))
        vm.await { it.lastSeq == 7L }

        // A location request, answered with a position.
        stages.add(event("user_input.requested", 8, ""","inputId":"in1","prompt":"你在哪？","inputType":"location""""))
        assertEquals("location", vm.await { it.pendingUserInput != null }.pendingUserInput!!.inputType)
        vm.submitUserInput("in1", "31.230000,121.470000")
        vm.await { it.pendingUserInput == null }
        val answer = posts.poll(5, TimeUnit.SECONDS)!!
        assertEquals("/v1/user-inputs/in1", answer.path)
        assertTrue(answer.body.readUtf8().contains("31.230000,121.470000"))

        // Done: the turn's new items (tool call, result with its card, reply) replace the streamed text.
        visible = items.size
        stages.add(event("done", 11))
        s = vm.await { !it.isRunning && it.items.any { i -> i is AssistantMessageItem } }
        assertEquals(listOf("i1", "i8", "i9", "i10"), s.items.map { it.id })
        assertEquals("company_lookup", (s.items[2] as ToolResultItem).card!!.type)
        assertEquals("", s.streamingText)

        // A stream error stops the turn and is shown.
        stages.add(event("content.delta", 12, ""","delta":"x"""") + event("error", 13, ""","code":"quota","message":"额度不足""""))
        s = vm.await { it.error != null }
        assertEquals("额度不足", s.error)
        assertTrue(!s.isRunning)
    }

    @Test
    fun pagesHistorySendsAttachmentsAndRestoresFailedDraft() {
        turnCount = 12
        val vm = viewModel()
        var s = vm.await { !it.loading }
        assertEquals((3..12).map { "qu$it" }, s.items.map { (it as UserMessageItem).content })
        assertTrue(s.hasMore)
        vm.loadMore()
        s = vm.await { !it.hasMore && !it.loading }
        assertEquals(12, s.items.size)
        assertEquals("查一下公司", (s.items.first() as UserMessageItem).content)

        vm.attach("a.pdf", "application/pdf", null, byteArrayOf(1, 2, 3))
        runBlocking { withTimeout(5_000) { vm.attachments.first { it.singleOrNull()?.remote != null } } }
        assertEquals("/v1/files?name=a.pdf", posts.poll(5, TimeUnit.SECONDS)!!.path)
        vm.send("看看这个文件")
        val start = posts.poll(5, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(start.contains("看看这个文件") && start.contains("uploads/a.pdf"))
        assertEquals(emptyList<Any>(), runBlocking { withTimeout(5_000) { vm.attachments.first { it.isEmpty() } } })

        startTurnCode = 500
        vm.send("再问一次")
        assertEquals("再问一次", runBlocking { withTimeout(5_000) { vm.restore.first { it != null } } })
        assertTrue(vm.await { it.error != null && !it.isRunning }.error!!.isNotBlank())
        assertEquals("再问一次", vm.consumeRestore())
        assertNull(vm.restore.value)
    }
}
