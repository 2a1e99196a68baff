package ai.zhen.ui.cashflow

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.ZhenApp
import ai.zhen.await
import ai.zhen.click
import ai.zhen.data.ZhenRepository
import ai.zhen.loginByPhone
import ai.zhen.text
import ai.zhen.type
import ai.zhen.waitText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cashflow, opened from the workbench's cashflow card, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CashflowScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /** Runs [block] on the app's own repository with the current enterprise id, to read the stand-in's state. */
    private fun <T> server(block: suspend ZhenRepository.(String) -> T): T = runBlocking {
        val repo = (ui.activity.application as ZhenApp).container.repository
        repo.block(repo.loadEnterpriseContext().currentEnterpriseId!!)
    }

    private fun clickEnabled(label: String) {
        ui.await("$label (enabled)") { ui.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasText(label) and isEnabled()).onFirst().performClick()
        ui.waitForIdle()
    }

    /** Scrolls the list to [label], waiting for it to appear there (a write may still be running). */
    private fun scrollTo(label: String) = ui.await(label) {
        runCatching { ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label)) }.isSuccess
    }

    private fun openCashflow() {
        ui.loginByPhone()
        ui.click("现金记账", substring = true)
        ui.waitText("基本户")
        ui.waitText("现金跑道")
    }

    @Test
    fun accountsAndEntriesAreCreatedUpdatedAndSettled() {
        openCashflow()
        scrollTo("新增账户")
        ui.type("账户名称", "招行一般户")
        ui.type("当前余额", "50000")
        clickEnabled("新增账户")
        ui.waitText("招行一般户")
        assertEquals(50_000.0, server { listCashAccounts(it) }.first { it.name == "招行一般户" }.balance, 0.0)
        scrollTo("基本户")
        ui.type("新余额", "1000000")
        clickEnabled("更新")
        ui.waitText("1,000,000.00 元")
        ui.await("balance sent") { server { listCashAccounts(it) }.first { it.name == "基本户" }.balance == 1_000_000.0 }
        scrollTo("记一笔")
        ui.click("应收")
        ui.type("金额", "8000")
        ui.type("对方", "远东机械")
        clickEnabled("记一笔")
        scrollTo("远东机械")
        clickEnabled("标记已收")
        ui.await("settled") { server { listCashEntries(it) }.first { it.counterparty == "远东机械" }.let { it.kind == "receivable" && it.settled } }
    }

    @Test
    fun aBlankAccountNameOrAnAmountThatIsNotANumberSendsNothing() {
        openCashflow()
        val accounts = server { listCashAccounts(it).size }
        val entries = server { listCashEntries(it).size }
        scrollTo("新增账户")
        ui.type("当前余额", "100")
        ui.text("新增账户").assertIsNotEnabled()
        ui.text("新增账户").performClick()
        scrollTo("记一笔")
        ui.type("金额", "八千")
        ui.text("记一笔").assertIsNotEnabled()
        ui.text("记一笔").performClick()
        ui.waitForIdle()
        assertEquals(accounts, server { listCashAccounts(it).size })
        assertEquals(entries, server { listCashEntries(it).size })
    }
}
