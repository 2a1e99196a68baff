package ai.zhen.data.signals

import ai.zhen.StubRule
import ai.zhen.ZhenApp
import ai.zhen.data.location.LocationWorker
import ai.zhen.data.remote.IntentDigestDto
import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each collector, switched off then on, reports only what it receives while on; the stand-in's digest shows it. */
@RunWith(RobolectricTestRunner::class)
class SignalCollectorsTest {
    @get:Rule val stub = StubRule()
    private val app = ApplicationProvider.getApplicationContext<ZhenApp>()
    private val prefs get() = app.container.intentPrefs
    private val repo get() = app.container.repository

    @Before fun signIn() {
        runBlocking { repo.login(stub.url, "dev", stub.server.accessCode) }
    }

    @After fun stopLocation() = LocationWorker.stop(app)

    /** The first digest that holds signals (each digest takes the signals not yet analysed). */
    private fun digest(): IntentDigestDto {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = runBlocking { repo.generateIntentDigest() }
            if (d.signalCount > 0) return d
            Thread.sleep(100)
        }
        throw AssertionError("no signal reached the stand-in")
    }

    private fun assertOnly(vararg texts: String, not: String) {
        val d = digest()
        assertEquals(d.digest, texts.size, d.signalCount)
        texts.forEach { assertTrue(d.digest, it in d.digest) }
        assertTrue(d.digest, not !in d.digest)
    }

    @Test fun notificationsReportWhileOn() {
        val listener = Robolectric.setupService(NotificationCollector::class.java)
        fun post(text: String) {
            val n = Notification.Builder(app, "x").setContentTitle("微信").setContentText(text).build()
            listener.onNotificationPosted(StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, 0, 0, n, Process.myUserHandle(), null, 1L))
        }
        post("关着时的通知")
        prefs.notificationCollectionEnabled = true
        post("明天下午3点开会")
        assertOnly("微信：明天下午3点开会", not = "关着时")
    }

    @Test fun smsReportsWhileOnWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        fun receive(text: String) {
            app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(deliverPdu("10086", text))).putExtra("format", "3gpp"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        receive("关着时的短信")
        prefs.smsCollectionEnabled = true
        receive("您的快递已到")
        assertOnly("10086：您的快递已到", not = "关着时")
    }

    @Test fun missedCallsReportWhileOnWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        fun call(number: String, vararg states: String) = states.forEach {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, it).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val (ringing, offhook, idle) = listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        call("13900000001", ringing, idle)
        prefs.callCollectionEnabled = true
        call("13900000002", ringing, offhook, idle) // answered: not missed
        call("13900000003", ringing, idle)
        assertOnly("未接来电：13900000003", not = "13900000001")
    }

    @Test fun locationReportsFixesAndArrivalsWhileOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fun move(lat: Double) = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 121.47; time = System.currentTimeMillis()
        })
        LocationWorker.stop(app)
        move(31.10) // off: no listener
        prefs.homePlace = "31.230000,121.470000"
        prefs.locationCollectionEnabled = true
        LocationWorker.start(app)
        move(31.2301)
        assertOnly("31.230100,121.470000", "到达家", not = "31.100000")
    }
}

/** A GSM SMS-DELIVER pdu from [from] with [text] in UCS-2. */
private fun deliverPdu(from: String, text: String): ByteArray {
    val digits = (if (from.length % 2 == 1) from + "F" else from).chunked(2).joinToString("") { it.reversed() }
    val body = text.toByteArray(Charsets.UTF_16BE)
    val hex = "00" + "04" + "%02X".format(from.length) + "81" + digits + "00" + "08" + "42203021430000" + "%02X".format(body.size)
    return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + body
}
