/*
 * Covers the 企业监控 screen, opened through the drawer. watch() types a company name and adds it to
 * the watchlist. The tests add and remove a company, and run a scan that fills the change inbox.
 * They check that the drawer's unread badge appears and clears after 全部已读, and that a blank name
 * is refused.
 */
package ai.zhen.ui.monitor

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.type
import ai.zhen.waitText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The company monitor (drawer 企业监控) through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MonitorScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Matches a single node that holds both the 企业监控 label and a separate 1 text: the drawer item
     * showing one unread change.
     */
    private val badged = hasText("企业监控") and hasText("1")

    private fun openMonitor() {
        ui.clickDesc("菜单")
        ui.click("企业监控")
    }

    private fun watch(company: String) {
        ui.type("企业全称", company)
        ui.click("加入监控")
    }

    @Test
    fun watchlistAddsAndRemovesACompany() {
        ui.loginByPhone()
        openMonitor()
        watch("衡川精密制造有限公司")
        ui.waitText("91330100MA2STUB01X")
        ui.click("取消监控")
        ui.waitText("还没有监控的企业")
    }

    @Test
    fun scanFillsTheInboxAndReadingClearsTheDrawerBadge() {
        ui.loginByPhone()
        openMonitor()
        watch("衡川精密制造有限公司")
        ui.clickDesc("立即扫描")
        ui.waitText("已扫描 1 家企业，1 家有变动")
        // 变动通知 1 is the inbox entry carrying one unread change. Opening it shows the change
        // detail.
        ui.click("变动通知 1")
        ui.waitText("行业：通用设备制造")
        ui.clickDesc("返回")
        ui.clickDesc("菜单")
        // Before reading, the badge must show the single unread change.
        ui.await("badge 1") { ui.onAllNodes(badged).fetchSemanticsNodes().isNotEmpty() }
        ui.click("企业监控")
        ui.click("变动通知 1")
        ui.click("全部已读")
        ui.waitText("变动通知")
        ui.clickDesc("返回")
        ui.clickDesc("菜单")
        ui.waitText("企业监控")
        // After 全部已读, no drawer node may carry the label together with the count.
        ui.await("badge cleared") { ui.onAllNodes(badged).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun blankCompanyIsRefused() {
        ui.loginByPhone()
        openMonitor()
        // A name of two spaces counts as blank.
        watch("  ")
        ui.waitText("请输入企业名称")
    }
}
