package ai.zhen.data.remote

import ai.zhen.domain.model.SseEvent
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SSE reader with capped-exponential-backoff retry, `sinceSeq` resumption and `seq`
 * de-duplication. Wraps a blocking OkHttp streaming call in [callbackFlow]; the whole
 * read loop runs on `Dispatchers.IO` and the flow is cancellable.
 */
class SseClient(
    private val client: OkHttpClient,
    private val baseUrlProvider: () -> String,
) {

    /**
     * @param threadId the thread whose events are streamed.
     * @param initialSinceSeq the last sequence number already seen; only later events are fetched.
     */
    fun events(threadId: String, initialSinceSeq: Long = 0L): Flow<SseEvent> = callbackFlow {
        // Shared with awaitClose, which runs on another thread, so it can reach the call that is
        // blocking in a read.
        val currentCall = AtomicReference<Call?>(null)
        val job = launch(Dispatchers.IO) {
            val dedup = SeqDeduper(initialSinceSeq)
            var backoffMs = 1_000L
            while (isActive) {
                try {
                    val request = buildRequest(threadId, sinceSeq = dedup.nextSinceSeq)
                    val call = client.newCall(request)
                    currentCall.set(call)
                    call.execute().use { response ->
                        when {
                            // 401/403 means the session expired: signal the shared expiry bus and
                            // end this stream instead of retrying with a revoked token.
                            response.code == 401 || response.code == 403 -> {
                                AuthEvents.notifyExpired()
                                close()
                                return@launch
                            }
                            !response.isSuccessful -> throw IOException("HTTP ${response.code}")
                        }
                        val source = response.body?.source()
                            ?: throw IOException("empty SSE body")
                        var awaitingFirstFrame = true
                        while (isActive) {
                            // Null means the server closed the stream; the outer loop then backs
                            // off and reconnects.
                            val line = source.readUtf8Line() ?: break
                            if (!line.startsWith("data:")) continue // skip `id:`, `retry:`, comment/heartbeat lines
                            val json = line.substringAfter(':').trim()
                            if (json.isEmpty()) continue
                            val event = runCatching { zhenJson.decodeFromString<SseEvent>(json) }.getOrNull()
                            if (event == null) {
                                // Log frames that fail to parse instead of dropping them silently.
                                Log.w("SseClient", "dropped unparseable SSE frame: ${json.take(120)}")
                                continue
                            }
                            if (awaitingFirstFrame) {
                                // Only reset backoff once a data frame actually parses.
                                backoffMs = 1_000L
                                awaitingFirstFrame = false
                            }
                            // commit runs only after send returns, so an event whose send was
                            // cancelled is not recorded as seen.
                            if (dedup.isNew(event.seq)) {
                                send(event)
                                dedup.commit(event.seq)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below never treats cancellation as a transport
                    // failure and retries.
                    throw e
                } catch (e: Exception) {
                    // Transient transport failure — back off then retry. A parse failure is
                    // isolated per-frame above and never reaches here.
                } finally {
                    // getAndSet(null) hands the call to only one of this block and awaitClose, and
                    // clears it before the next attempt.
                    runCatching { currentCall.getAndSet(null)?.cancel() }
                }
                if (!isActive) break
                delay(backoffMs)
                // Doubles per failed attempt and caps at MAX_RETRY_MS: 1s, 2s, 4s, 8s, 16s, then
                // 30s.
                backoffMs = (backoffMs * 2).coerceAtMost(MAX_RETRY_MS)
            }
        }
        awaitClose {
            // Cancelling the call unblocks readUtf8Line, which coroutine cancellation alone cannot
            // interrupt.
            runCatching { currentCall.getAndSet(null)?.cancel() }
            job.cancel()
        }
    }

    private fun buildRequest(threadId: String, sinceSeq: Long?): Request {
        // Trimming stops a trailing slash in the base URL from producing "//v1".
        val base = baseUrlProvider().trimEnd('/')
        val url = "$base/v1/threads/$threadId/events".toHttpUrl().newBuilder().apply {
            // A null or non-positive sinceSeq omits the parameter, so the stream starts from the
            // beginning.
            if (sinceSeq != null && sinceSeq > 0) addQueryParameter("sinceSeq", sinceSeq.toString())
        }.build()
        return Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .build()
    }

    companion object {
        const val HEARTBEAT_TIMEOUT_MS = 30_000L
        const val MAX_RETRY_MS = 30_000L
    }
}
