/*
 * Tests the project list reached through the drawer. It starts empty, then is grouped by vertical
 * after two threads are created through the repository: one tagged 电商文案 and one untagged. A
 * project opens its thread with the composer. The error test stops and restarts the server to show
 * that 重试 reloads.
 */
package ai.zhen.ui.projects

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.back
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.waitText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The project list through MainActivity against the stand-in (which keeps its port when stopped and started again). */
@RunWith(RobolectricTestRunner::class)
class ProjectListTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private fun openProjects() {
        ui.clickDesc("菜单")
        ui.click("项目")
    }

    @Test
    fun emptyThenGroupedByVerticalAndAProjectOpensItsThread() {
        ui.loginByPhone()
        openProjects()
        ui.waitText("还没有项目")
        // Leaving the list before seeding means it loads again when reopened.
        ui.back()
        val repo = ui.repo
        runBlocking {
            repo.createChatThread("夏季新品文案", listOf("电商文案"))
            // A thread created without a vertical falls under the 通用对话 group.
            repo.createChatThread("季度复盘")
        }
        openProjects()
        ui.waitText("电商文案")
        ui.waitText("通用对话")
        ui.click("夏季新品文案")
        ui.waitText("补充或提问…")
    }

    @Test
    fun errorStateRetries() {
        ui.loginByPhone()
        stub.server.stop()
        openProjects()
        ui.waitText("加载失败")
        stub.server.start()
        ui.click("重试")
        // After the retry, the empty state must show in place of the error.
        ui.waitText("还没有项目")
    }
}
