package ai.zhen.ui.cashflow

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.clickEnabled
import ai.zhen.inEnterprise
import ai.zhen.loginByPhone
import ai.zhen.scrollTo
import ai.zhen.text
import ai.zhen.type
import ai.zhen.waitText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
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

    private fun openCashflow() {
        ui.loginByPhone()
        ui.click("现金记账", substring = true)
        ui.waitText("基本户")
        ui.waitText("现金跑道")
    }

    @Test
    fun accountsAndEntriesAreCreatedUpdatedAndSettled() {
        openCashflow()
        ui.scrollTo("新增账户")
        ui.type("账户名称", "招行一般户")
        ui.type("当前余额", "50000")
        ui.clickEnabled("新增账户")
        ui.waitText("招行一般户")
        assertEquals(50_000.0, ui.inEnterprise { listCashAccounts(it) }.first { it.name == "招行一般户" }.balance, 0.0)
        ui.scrollTo("基本户")
        ui.type("新余额", "1000000")
        ui.clickEnabled("更新")
        ui.waitText("1,000,000.00 元")
        ui.await("balance sent") { ui.inEnterprise { listCashAccounts(it) }.first { it.name == "基本户" }.balance == 1_000_000.0 }
        ui.scrollTo("记一笔")
        ui.click("应收")
        ui.type("金额", "8000")
        ui.type("对方", "远东机械")
        ui.clickEnabled("记一笔")
        ui.scrollTo("远东机械")
        ui.clickEnabled("标记已收")
        ui.await("settled") { ui.inEnterprise { listCashEntries(it) }.first { it.counterparty == "远东机械" }.let { it.kind == "receivable" && it.settled } }
    }

    @Test
    fun aBalanceOrSettleTheServerDidNotSaveIsUndone() {
        openCashflow()
        stub.server.stop()
        ui.scrollTo("基本户")
        ui.type("新余额", "1000000")
        ui.clickEnabled("更新")
        ui.await("old balance back") { ui.onAllNodesWithText("1,000,000.00 元").fetchSemanticsNodes().isEmpty() }
        ui.waitText("1,200,000.00 元")
        ui.scrollTo("苏南汽配")
        ui.clickEnabled("标记已收")
        ui.await("entry open again") { ui.onAllNodesWithText("标记已收").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aBlankAccountNameOrAnAmountThatIsNotANumberSendsNothing() {
        openCashflow()
        val accounts = ui.inEnterprise { listCashAccounts(it).size }
        val entries = ui.inEnterprise { listCashEntries(it).size }
        ui.scrollTo("新增账户")
        ui.type("当前余额", "100")
        ui.text("新增账户").assertIsNotEnabled()
        ui.text("新增账户").performClick()
        ui.scrollTo("记一笔")
        ui.type("金额", "八千")
        ui.text("记一笔").assertIsNotEnabled()
        ui.text("记一笔").performClick()
        ui.waitForIdle()
        assertEquals(accounts, ui.inEnterprise { listCashAccounts(it).size })
        assertEquals(entries, ui.inEnterprise { listCashEntries(it).size })
    }
}
