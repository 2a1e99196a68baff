package ai.zhen.data

import ai.zhen.data.remote.PresencePeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reports which thread this device has open and keeps the user's other devices in [peers]:
 * every [intervalMs] while a thread is focused, once when focus leaves threads.
 */
class PresenceTracker(
    private val repository: ZhenRepository,
    private val deviceId: String,
    private val scope: CoroutineScope,
    private val intervalMs: Long = 30_000L,
) {
    private val _peers = MutableStateFlow<List<PresencePeer>>(emptyList())
    val peers: StateFlow<List<PresencePeer>> = _peers.asStateFlow()
    private var job: Job? = null

    /** [threadId] null means no thread is open (e.g. home). */
    fun setFocus(threadId: String?, title: String?) {
        job?.cancel()
        job = scope.launch {
            do {
                _peers.value = repository.heartbeatPresence(deviceId, threadId, title).filter { it.deviceId != deviceId }
                if (threadId == null) break
                delay(intervalMs)
            } while (isActive)
        }
    }
}
