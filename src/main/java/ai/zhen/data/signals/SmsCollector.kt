package ai.zhen.data.signals

import ai.zhen.data.IntentPrefs
import ai.zhen.data.remote.ContextSignalDto
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.time.Instant

/** While 读取短信 is on (and RECEIVE_SMS held), reports each received SMS as an "sms" signal titled with its sender. */
class SmsCollector : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!IntentPrefs(context).smsCollectionEnabled || !context.granted(Manifest.permission.RECEIVE_SMS)) return
        // A long message arrives in parts: join them per sender.
        val signals = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().filterNotNull()
            .groupBy { it.originatingAddress.orEmpty() }
            .map { (from, parts) ->
                ContextSignalDto(
                    kind = "sms",
                    source = "sms",
                    text = parts.joinToString("") { it.messageBody.orEmpty() },
                    title = from.ifBlank { null },
                    occurredAt = Instant.ofEpochMilli(parts.first().timestampMillis).toString(),
                )
            }
            .filter { it.text.isNotBlank() }
        reportSignals(context, signals, this)
    }
}
