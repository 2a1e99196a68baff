/*
 * Drives the home workbench: decision cards, project status, the generated brief and switching
 * between two enterprises. today() and the decision read-back go through the repository for ent_1,
 * so each click is checked against server state. gone() waits for a text to leave the tree. The
 * error test stops and restarts the server, which keeps its port, to reach the error state and
 * show that 重试 reloads.
 */
package ai.zhen.ui.home

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.waitText
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home workbench through MainActivity against the stand-in (which keeps its port when stopped and started again). */
@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private fun today() = runBlocking { ui.repo.getEnterpriseToday("ent_1") }
    private fun gone(text: String) = ui.await("$text gone") { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun dashboardDecisionsAndProjectStatus() {
        ui.loginByPhone()
        ui.waitText("衡川精密制造有限公司")
        ui.waitText("采购 APS 排程系统")
        ui.waitText("引入应收保理")
        // aps is the first actionable decision. pid is the project titled 生产排程数字化, whose decision
        // list is read in status().
        val aps = today().actionableDecisions.first().id
        val pid = today().projects.first { it.project.title == "生产排程数字化" }.project.id
        // status() looks the decision up in the project's own list, so it still finds it after it
        // leaves the actionable list.
        fun status() = runBlocking { ui.repo.getEnterpriseProjectDecisions("ent_1", pid) }.first { it.id == aps }.status

        ui.click("补材料")
        ui.await("asked for materials") { status() == "needs_material" }
        // The next click waits until two enabled 驳回 buttons exist, so it is not sent while the
        // cards are disabled.
        ui.await("the card's buttons enabled again") { ui.onAllNodes(hasText("驳回") and isEnabled()).fetchSemanticsNodes().size == 2 }
        ui.click("驳回")
        gone("采购 APS 排程系统")
        assertEquals("rejected", status())
        // 批准 then acts on the remaining card. Afterward no actionable decision is left, both in
        // the UI and on the server.
        ui.click("批准")
        ui.waitText("当前没有待审批事项")
        assertTrue(today().actionableDecisions.isEmpty())

        ui.click("完成")
        ui.waitText("重新开启")
        // The 重新开启 button appearing shows that the UI took the completion before the server state
        // is read.
        assertEquals("completed", today().projects.first { it.project.id == pid }.project.status)
    }

    @Test
    fun generatedBriefOffersItsFile() {
        ui.loginByPhone()
        ui.click("生成经营简报")
        ui.waitText("衡川精密制造有限公司-经营简报-v1.md")
        ui.click("打开")
        var view: Intent? = null
        ui.await("viewer started") { view = shadowOf(ui.activity).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // The brief must have been downloaded to cacheDir/workspace/deliverables under its
        // versioned name.
        val local = File(ui.activity.cacheDir, "workspace/deliverables/衡川精密制造有限公司-经营简报-v1.md")
        assertTrue(local.readText().startsWith("# 衡川精密制造有限公司 经营简报"))
    }

    @Test
    fun switchingEnterpriseAndRetryAfterAnError() {
        ui.loginByPhone()
        ui.waitText("采购 APS 排程系统")
        ui.click("衡川智能装备有限公司")
        ui.waitText("还没有建立重点项目")
        gone("采购 APS 排程系统")

        // With the server stopped, switching back to the first enterprise fails to load its brief.
        stub.server.stop()
        ui.click("衡川精密制造有限公司")
        ui.waitText("经营简报暂时无法加载")
        stub.server.start()
        ui.click("重试")
        ui.waitText("采购 APS 排程系统")
        gone("经营简报暂时无法加载")
    }
}
