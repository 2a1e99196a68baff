/*
 * Drives the navigation drawer end to end through MainActivity against the stub server. The tests
 * check results both on screen and through the app's own repository, polling the repository until
 * UI-started writes land.
 */
package ai.zhen

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The drawer's rows through MainActivity against the stand-in: new chat, recent threads, rename, delete, screens. */
@RunWith(RobolectricTestRunner::class)
// Narrower than robolectric.properties' screen: there a dialog holding a text field never lets Compose idle.
@Config(qualifiers = "w320dp-h800dp")
class DrawerTest {
    /**
     * Order 0 makes StubRule set the server property before order 1 launches the activity.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun newChatThenRecentThreadAndDelete() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.click("新对话")
        ui.waitText("开始对话")
        ui.back()
        ui.clickDesc("菜单")
        ui.clickDesc("更多")
        ui.click("重命名")
        ui.type("对话", "季度复盘")
        ui.click("保存")
        // The rename is written asynchronously, so this polls the repository until the single
        // thread carries the new title.
        ui.await("thread renamed") { runBlocking { ui.repo.listThreads() }.singleOrNull()?.title == "季度复盘" }
        val thread = runBlocking { ui.repo.listThreads() }.single()
        ui.clickDesc("菜单")
        // A trip to settings and back brings home to the front again, which reloads the drawer's
        // list.
        ui.clickDesc("设置")
        ui.back()
        ui.clickDesc("菜单")
        ui.click("季度复盘")
        // The home greeting vanishing shows that the chat replaced home.
        ui.await("chat opened") { ui.onAllNodes(hasText("今天先看这几件事")).fetchSemanticsNodes().isEmpty() }
        ui.waitText("季度复盘")
        ui.back()
        ui.clickDesc("菜单")
        ui.clickDesc("更多")
        // The first "删除" is the row menu's item; the second confirms it in the dialog.
        ui.click("删除")
        ui.click("删除")
        ui.await("thread deleted") { runBlocking { ui.repo.listThreads() }.none { it.id == thread.id } }
        ui.waitText("还没有对话", substring = true)
    }

    @Test
    fun theLastRecentThreadScrollsClearOfTheBottomBar() {
        ui.loginByPhone()
        // The 24 threads are created straight through the repository, skipping the UI. The last
        // one in the list order is the row that has to scroll.
        val last = runBlocking { repeat(24) { ui.repo.createChatThread("对话 $it") }; ui.repo.listThreads() }.last().title
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
        ui.back() // home again reloads the drawer's list
        ui.clickDesc("菜单")
        ui.scrollTo(last)
        val row = ui.text(last).fetchSemanticsNode().boundsInRoot
        // The row's bottom must not pass the top of the "新对话" bar, or the bar would cover it.
        assertTrue("$row under the bar", row.bottom <= ui.text("新对话").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun libraryProjectsAndSettingsRowsOpenTheirScreens() {
        ui.loginByPhone()
        // Each pair is a drawer row and the text its screen must show, matched as a substring.
        for ((row, shown) in listOf("库" to "库 · 交付物", "项目" to "模板市场")) {
            ui.clickDesc("菜单")
            ui.click(row)
            ui.waitText(shown, substring = true)
            ui.back()
        }
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
        ui.waitText("退出登录")
    }
}
