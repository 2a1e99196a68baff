package ai.zhen.data.signals

import ai.zhen.data.RepositoryProvider
import ai.zhen.data.remote.ContextSignalDto
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reports [signals] with the app's repository. A [receiver] passes itself, so it stays alive
 * (goAsync) until the post ends.
 */
internal fun reportSignals(context: Context, signals: List<ContextSignalDto>, receiver: BroadcastReceiver? = null) {
    val repository = (context.applicationContext as? RepositoryProvider)?.repository ?: return
    if (signals.isEmpty()) return
    val pending = receiver?.goAsync()
    CoroutineScope(Dispatchers.IO).launch {
        try {
            repository.postContextSignals(signals)
        } finally {
            pending?.finish()
        }
    }
}

internal fun Context.granted(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
