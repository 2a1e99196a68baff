package ai.zhen.ui.common

import ai.zhen.data.ZhenRepository
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Adds a picked file to this composer list and uploads it in [scope]; its entry then turns uploaded or failed. */
fun MutableStateFlow<List<PendingAttachment>>.upload(
    scope: CoroutineScope, repo: ZhenRepository, name: String, mimeType: String, uri: Uri?, bytes: ByteArray,
) {
    val id = UUID.randomUUID().toString()
    update { it + PendingAttachment(id, name, mimeType, uri) }
    fun patch(f: (PendingAttachment) -> PendingAttachment) = update { list -> list.map { if (it.id == id) f(it) else it } }
    scope.launch {
        runCatching { repo.uploadAttachment(bytes, name, mimeType) }
            .onSuccess { a -> patch { it.copy(remote = a, uploading = false) } }
            .onFailure { patch { it.copy(uploading = false, failed = true) } }
    }
}

fun MutableStateFlow<List<PendingAttachment>>.remove(id: String) = update { list -> list.filterNot { it.id == id } }
