/*
 * Walks from settings to the legal index and opens each of its three documents in turn. For each
 * one it waits for a line of its text, then leaves with 返回. The final wait checks that going back
 * from the last document lands on the index again.
 */
package ai.zhen.ui.legal

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.waitText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings 服务协议与合规 → the legal index → each document, and back to the index. */
@RunWith(RobolectricTestRunner::class)
class LegalIndexScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun indexOpensEachDocument() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
        ui.waitText("服务协议与合规")
        // The group label and its row carry the same text: the row is the last.
        ui.onAllNodesWithText("服务协议与合规").onLast().performScrollTo().performClick()
        // Each pair is a title listed on the index and a line expected inside that document.
        for ((title, line) in listOf("用户服务协议" to "一、协议范围", "隐私政策" to "我们收集的信息", "人工智能生成内容声明" to "待核实标记")) {
            ui.click(title)
            ui.waitText(line, substring = true)
            ui.clickDesc("返回")
        }
        ui.waitText("人工智能生成内容声明")
    }
}
