package ai.zhen.data.remote

import ai.zhen.domain.model.SseEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class SseClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = SseClient(OkHttpClient()) { server.url("/").toString() }

    @After
    fun tearDown() = server.shutdown()

    private fun frames(vararg seqs: Long) = seqs.joinToString("") {
        "data: {\"type\":\"content.delta\",\"seq\":$it,\"threadId\":\"t\",\"turnId\":\"u\",\"delta\":\"d$it\"}\n\n"
    }

    @Test
    fun resumesFromSinceSeqAndDropsSeenSeqs() = runBlocking {
        server.enqueue(MockResponse().setBody(": heartbeat\n" + frames(3, 4, 4)))
        server.enqueue(MockResponse().setBody(frames(4, 5)))
        val seqs = withTimeout(10_000) { client.events("t", 2).take(3).toList() }.map { it.seq }
        assertEquals(listOf(3L, 4L, 5L), seqs)
        assertEquals("/v1/threads/t/events?sinceSeq=2", server.takeRequest().path)
        assertEquals("/v1/threads/t/events?sinceSeq=4", server.takeRequest().path)
    }

    @Test
    fun unauthorizedEndsStreamAndSignalsExpiry() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401))
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AuthEvents.expired.first() } }
        assertEquals(emptyList<SseEvent>(), withTimeout(5_000) { client.events("t").toList() })
        expired.await()
        assertEquals("/v1/threads/t/events", server.takeRequest().path)
        assertEquals(1, server.requestCount)
    }
}
