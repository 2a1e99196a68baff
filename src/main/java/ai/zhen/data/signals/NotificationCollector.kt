package ai.zhen.data.signals

import ai.zhen.data.IntentPrefs
import ai.zhen.data.remote.ContextSignalDto
import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.time.Instant

/**
 * The notification listener that notification access (主动提醒) enables: while the switch is on,
 * reports each other app's posted notification as a "notification" signal (source: its package).
 */
class NotificationCollector : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!IntentPrefs(this).notificationCollectionEnabled || sbn.packageName == packageName || sbn.isOngoing) return
        val extras = sbn.notification.extras
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))
            ?.toString()?.takeIf { it.isNotBlank() } ?: return
        val signal = ContextSignalDto(
            kind = "notification",
            source = sbn.packageName,
            text = text,
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            occurredAt = Instant.ofEpochMilli(sbn.postTime).toString(),
        )
        reportSignals(this, listOf(signal))
    }
}
