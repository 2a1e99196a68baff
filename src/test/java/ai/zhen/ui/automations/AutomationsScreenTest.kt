package ai.zhen.ui.automations

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.back
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.type
import ai.zhen.waitText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The automations screen (drawer 定时任务) through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AutomationsScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Before
    fun open() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.click("定时任务")
        ui.click("新建任务")
    }

    @Test
    fun createRunNowOpensItsThreadThenDelete() {
        ui.type("任务名称", "每日简报")
        ui.type("执行的指令", "总结今天的经营情况")
        ui.click("创建")
        ui.waitText("每天 · 下次", substring = true)
        ui.click("立即运行")
        ui.waitText("补充或提问…")
        ui.waitText("总结今天的经营情况")
        ui.back()
        ui.click("删除")
        ui.waitText("还没有定时任务")
    }

    @Test
    fun blankNameIsRefused() {
        ui.type("执行的指令", "总结今天的经营情况")
        ui.click("创建")
        ui.waitText("请填写名称和指令")
    }
}
