/*
 * Tests the library list. deliverable() writes files straight into the stub server's workspace, so
 * the app sees them only after a refresh or retry. search() replaces the content of the first text
 * field. One test walks the empty state, refresh, text search and category chips. The other stops
 * the server to reach the error state and restarts it for 重试.
 */
package ai.zhen.ui.library

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.waitText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library through MainActivity against the stand-in (which keeps its port when stopped and started again). */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Creates deliverables/ if needed and writes the file's name as its content. Only the name and
     * extension are checked.
     */
    private fun deliverable(name: String) = File(stub.server.workspace, "deliverables/$name").apply { parentFile!!.mkdirs(); writeText(name) }
    private fun search(q: String) = ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(q)
    private fun openLibrary() {
        ui.clickDesc("菜单")
        ui.click("库")
    }

    @Test
    fun emptyThenRefreshSearchAndCategory() {
        ui.loginByPhone()
        openLibrary()
        ui.waitText("库中还没有交付物")
        deliverable("季度经营报告.pdf")
        deliverable("客户名单.xlsx")
        ui.clickDesc("刷新")
        ui.waitText("共 2 份交付物")
        search("报告")
        ui.waitText("共 1 份交付物")
        ui.waitText("季度经营报告.pdf")
        // A whitespace-only query filters nothing, so the count returns to two.
        search("   ")
        ui.waitText("共 2 份交付物")
        // Excel keeps only the .xlsx file, and Word matches neither of the two files.
        ui.click("Excel")
        ui.waitText("共 1 份交付物")
        ui.waitText("客户名单.xlsx")
        ui.click("Word")
        ui.waitText("没有匹配的交付物")
    }

    @Test
    fun errorStateRetries() {
        ui.loginByPhone()
        stub.server.stop()
        openLibrary()
        ui.waitText("加载失败")
        stub.server.start()
        // The file is added after the failure, so seeing it proves that 重试 loads again from the
        // server.
        deliverable("季度经营报告.pdf")
        ui.click("重试")
        ui.waitText("季度经营报告.pdf")
    }
}
