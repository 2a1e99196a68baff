package ai.zhen.data.signals

import ai.zhen.data.IntentPrefs
import ai.zhen.data.remote.ContextSignalDto
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import java.time.Instant

/**
 * While 未接来电 is on (and READ_PHONE_STATE held), reports a call that rang and went idle without
 * being answered (RINGING then IDLE, no OFFHOOK) as a "missed_call" signal. The last state is kept
 * in prefs, since each broadcast may reach a new process.
 */
class MissedCallCollector : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val calls = context.getSharedPreferences("zhen_calls", Context.MODE_PRIVATE)
        val last = calls.getString("state", null)
        // The number comes only with READ_CALL_LOG, and not in every broadcast of a call.
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: calls.getString("number", null)
        val idle = state == TelephonyManager.EXTRA_STATE_IDLE
        calls.edit().putString("state", state).putString("number", number.takeUnless { idle }).apply()
        if (!idle || last != TelephonyManager.EXTRA_STATE_RINGING) return
        if (!IntentPrefs(context).callCollectionEnabled || !context.granted(Manifest.permission.READ_PHONE_STATE)) return
        val signal = ContextSignalDto(
            kind = "missed_call",
            source = "phone",
            text = "未接来电" + (number?.let { "：$it" } ?: ""),
            title = number,
            occurredAt = Instant.now().toString(),
        )
        reportSignals(context, listOf(signal), this)
    }
}
