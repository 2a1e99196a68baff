/*
 * Drives the template center of MainActivity against StubServer after a phone login. The wizard
 * refuses a blank company name, trims the typed name, and opens a thread titled with that name,
 * which can be reopened. A vertical starts a chat seeded with its prompt.
 */
package ai.zhen.ui.templates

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

/** The template center (drawer 智能体商城) through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TemplateCenterScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after both rules, so the login finds the stub up and the activity launched.
     */
    @Before
    fun open() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.click("智能体商城")
    }

    @Test
    fun wizardRefusesABlankNameThenOpensAndReopensItsThread() {
        ui.click("开始智改链改")
        ui.waitText("请填写企业名称")
        ui.type("企业名称", "  示例制造  ")
        ui.click("开始智改链改")
        ui.waitText("补充或提问…")
        ui.back()
        ui.click("示例制造 · 智改链改方案")
        ui.waitText("补充或提问…")
    }

    @Test
    fun verticalStartsAChatFromItsSeed() {
        ui.click("旅行规划")
        ui.waitText("帮我规划一次旅行", substring = true)
    }
}
