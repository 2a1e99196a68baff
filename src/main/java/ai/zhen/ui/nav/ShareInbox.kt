/*
 * Keeps the latest ACTION_SEND share in a state flow until a collector clears it; a second share
 * arriving first replaces the earlier one.
 */
package ai.zhen.ui.nav

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide hand-off of content shared into the app with ACTION_SEND: the activity puts the
 * share here, the home screen seeds its composer from it and sets [pending] back to null.
 */
object ShareInbox {
    /** One share: its text and / or the content uri of a shared file. */
    data class Shared(val text: String? = null, val uri: Uri? = null)

    /**
     * Null means no share is waiting to be consumed.
     */
    val pending = MutableStateFlow<Shared?>(null)

    /** Keeps the text / stream of an ACTION_SEND [intent]; false for any other intent. */
    fun offer(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_SEND) return false
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        /**
         * A send carrying neither text nor a stream returns false and leaves any pending share
         * unchanged.
         */
        if (text == null && uri == null) return false
        pending.value = Shared(text, uri)
        return true
    }
}
