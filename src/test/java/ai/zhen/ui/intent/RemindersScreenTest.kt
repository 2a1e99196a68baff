/*
 * Covers the 主动提醒 screen. @Before signs in, posts an SMS and a notification signal through the
 * repository, opens the screen and generates a digest from them. The tests then trigger digest
 * actions and check what reaches Android: a dial intent, the clipboard, or an error when no app
 * can handle an intent.
 */
package ai.zhen.ui.intent

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.data.remote.ContextSignalDto
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.waitText
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reminders screen (drawer 主动提醒) through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemindersScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Before
    fun open() {
        ui.loginByPhone()
        runBlocking {
            // The signals are posted before the screen opens, so 立即生成 works from exactly these
            // two, as the 2 条线索 wait confirms.
            ui.repo.postContextSignals(listOf(
                ContextSignalDto("sms", "短信", "明天下午3点到人民路88号找张经理，电话13912345678"),
                ContextSignalDto("notification", "微信", "记得交周报"),
            ))
        }
        ui.clickDesc("菜单")
        ui.click("主动提醒")
        ui.waitText("还没有提醒")
        ui.click("立即生成")
        ui.waitText("2 条线索", substring = true)
    }

    @Test
    fun generatedDigestActionsDialAndCopy() {
        ui.click("回拨 13912345678")
        val dial = shadowOf(ui.activity).nextStartedActivity
        // 回拨 must produce ACTION_DIAL, not a direct call, with a tel: URI holding the number taken
        // from the SMS.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13912345678", dial.dataString)
        ui.click("记下来")
        // 记下来 puts the notification's text into the clipboard as the first item of the primary
        // clip.
        val clip = (ui.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("记得交周报", clip?.getItemAt(0)?.text)
    }

    @Test
    fun actionNoAppCanHandleShowsAnError() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves. The navigation action must show its error instead.
        shadowOf(ui.activity.application).checkActivities(true)
        ui.click("导航到 人民路88号")
        ui.waitText("没有可处理的应用", substring = true)
    }
}
