/*
 * Runs MainActivity's settings screen under Robolectric against StubServer, which reports manifest
 * versionCode 200. One test reads the account rows, cycles the digest frequency while reading the
 * repeating alarms AlarmManager holds, and checks the update dialog. The other flips the source
 * switches, checks which screen or permission request each one starts, and checks that a denied
 * permission leaves its switch off.
 */
package ai.zhen.ui.settings

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.stub.StubServer
import ai.zhen.waitText
import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen through MainActivity against a stand-in whose manifest is newer than the app. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes the stub the outer rule, so the server runs before the activity starts. Its
     * versionCode 200 becomes versionName 1.0.200, the version the update dialog must show.
     */
    @get:Rule(order = 0) val stub = StubRule(make = { StubServer(stepDelayMs = 5, manifestVersionCode = 200) })
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the activity is read only after the compose rule has launched it.
     */
    private val app get() = ui.activity.application

    private fun openSettings() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
    }

    /**
     * Index i counts toggleable nodes in screen order across the whole tree, so it shifts when
     * more switches appear. The node is scrolled to first because it may be off screen, idle is
     * awaited so the click's effects settle, and the node is returned for chained assertions.
     */
    private fun toggle(i: Int) = ui.onAllNodes(isToggleable())[i].apply { performScrollTo(); performClick(); ui.waitForIdle() }

    /**
     * Each scheduled alarm's repeat interval in whole hours, for example 21,600,000 ms /
     * INTERVAL_HOUR (3,600,000) = 6. An empty list means no digest alarm is scheduled.
     */
    private fun digestIntervals() =
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.map { it.interval / AlarmManager.INTERVAL_HOUR }

    @Test
    fun accountServerDigestAndUpdate() {
        openSettings()
        ui.waitText("13800138000")
        // 1,000 is the stub's free credit allowance and 免费版 its tier label.
        ui.waitText("1,000 智点 · 免费版")
        ui.waitText("示例科技云 · 已连接")
        ui.waitText("官方云")

        assertEquals(listOf(6L), digestIntervals())
        // Each tap advances the schedule: every 6 hours, then daily, then off with no alarm, then
        // every 3 hours.
        ui.click("当前：每 6 小时 · 点击切换")
        ui.waitText("当前：每天 · 点击切换")
        assertEquals(listOf(24L), digestIntervals())
        ui.click("简报频率")
        ui.waitText("当前：关闭 · 仅手动分析（点击切换）")
        assertEquals(emptyList<Long>(), digestIntervals())
        ui.click("简报频率")
        assertEquals(listOf(3L), digestIntervals())

        ui.click("检查更新")
        ui.waitText("发现新版本 v1.0.200")
        ui.click("知道了")
        ui.await("dialog closed") { ui.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sourceSwitchesAskTheirPermissionsAndADenialLeavesThemOff() {
        val battery = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${app.packageName}"))
        // Gives the battery intent a handler that Robolectric's package manager can resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(battery,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" } })
        val started = shadowOf(app)
        started.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        openSettings()
        toggle(0) // 主动提醒: the notification-access screen
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.nextStartedActivity.action)

        ui.click("更多提醒来源")
        val asked = shadowOf(ui.activity)
        toggle(1) // 读取短信
        val sms = asked.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECEIVE_SMS), sms.requestedPermissions.toList())
        // Robolectric shows no dialog, so the denial is fed back with the request code it
        // recorded.
        ui.runOnUiThread { ui.activity.onRequestPermissionsResult(sms.requestCode, sms.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        ui.onAllNodes(isToggleable())[1].assertIsOff()

        toggle(2).assertIsOn() // 未接来电, already granted: on without asking

        toggle(3) // 位置提醒
        // A membership check, so other permissions requested alongside do not fail it.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.lastRequestedPermission.requestedPermissions)

        started.clearNextStartedActivities() // the permission requests' own screens
        ui.click("允许后台运行")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.nextStartedActivity.action)
    }
}
