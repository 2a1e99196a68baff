package ai.zhen.ui.billing

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.waitText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The billing screen through MainActivity against the stand-in's free tier: from the drawer and from settings. */
@RunWith(RobolectricTestRunner::class)
class BillingScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun drawerCreditsBarAndSettingsRowsShowTierAndCredits() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.click("查看")
        ui.waitText("当前套餐 · 免费版")
        ui.waitText("1,000 智点")
        ui.waitText("额度重置：", substring = true)
        ui.clickDesc("返回")
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
        ui.click("订阅")
        ui.waitText("当前套餐 · 免费版")
    }
}
