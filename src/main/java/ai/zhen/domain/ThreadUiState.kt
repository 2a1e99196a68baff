package ai.zhen.domain

import ai.zhen.domain.model.ApprovalRequestedEvent
import ai.zhen.domain.model.Item
import ai.zhen.domain.model.UserInputRequestedEvent

/**
 * State of the chat thread screen, folded from the loaded turns / items and the live SSE events.
 *
 * @property title the thread's title (null until loaded or updated).
 * @property items the transcript, oldest first.
 * @property streamingText text deltas of the running turn not yet persisted as an item.
 * @property isRunning a turn is in progress (steer instead of send).
 * @property status the running turn's last status (e.g. "running", "waiting_approval").
 * @property pendingApproval the approval request waiting for the user, if any.
 * @property pendingUserInput the user-input request waiting for the user, if any.
 * @property hasMore older turns exist that [items] does not hold yet.
 * @property loading history is being loaded.
 * @property error the last load / send / stream error, shown with a retry.
 * @property lastSeq the highest SSE seq folded in, to resume the stream from.
 * @property ratings the user's rating of assistant messages by item id (1 up, -1 down).
 */
data class ThreadUiState(
    val title: String? = null,
    val items: List<Item> = emptyList(),
    val streamingText: String = "",
    val isRunning: Boolean = false,
    val status: String? = null,
    val pendingApproval: ApprovalRequestedEvent? = null,
    val pendingUserInput: UserInputRequestedEvent? = null,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val lastSeq: Long = 0L,
    val ratings: Map<String, Int> = emptyMap(),
)
