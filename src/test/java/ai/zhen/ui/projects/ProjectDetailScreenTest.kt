package ai.zhen.ui.projects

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
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Project detail, opened from the workbench's project card, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProjectDetailScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /** Runs [block] on the app's own repository with the current enterprise id, to read the stand-in's state. */
    private fun <T> server(block: suspend ZhenRepository.(String) -> T): T = runBlocking {
        val repo = (ui.activity.application as ZhenApp).container.repository
        repo.block(repo.loadEnterpriseContext().currentEnterpriseId!!)
    }

    private fun firstPlanItem() = server { e ->
        getEnterprisePlan(e, getEnterpriseToday(e).projects.first { it.project.title == "生产排程数字化" }.project.id).first()
    }

    private fun kpiReadings() = server { e -> getEnterpriseKpiReadings(e, getEnterpriseKpis(e).first { it.name == "设备综合效率" }.id).map { it.value } }

    private fun clickEnabled(label: String) {
        ui.await("$label (enabled)") { ui.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasText(label) and isEnabled()).onFirst().performClick()
        ui.waitForIdle()
    }

    /** Scrolls the list to [label], waiting for it to appear there (a write may still be running). */
    private fun scrollTo(label: String) = ui.await(label) {
        runCatching { ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label, substring = true)) }.isSuccess
    }

    private fun openProject() {
        ui.loginByPhone()
        ui.click("生产排程数字化")
        ui.waitText("梳理现有排产流程")
    }

    @Test
    fun planStatusOwnerDueAndKpiValueReachTheServerAndDecisionsShow() {
        openProject()
        // Each write waits for the one before: its button is enabled only while none runs.
        clickEnabled("进行中")
        ui.type("负责人", "赵工")
        clickEnabled("指派")
        ui.type("截止日", "2030-01-31")
        clickEnabled("改期")
        scrollTo("设备综合效率")
        ui.type("当前值", "70")
        clickEnabled("录入")
        ui.waitText("当前 70%", substring = true)
        val item = firstPlanItem()
        assertEquals("in_progress" to "赵工", item.status to item.owner)
        assertEquals(LocalDate.of(2030, 1, 31), Instant.parse(item.dueAt!!).atZone(ZoneId.systemDefault()).toLocalDate())
        assertEquals(70.0, kpiReadings().first(), 0.0)
        scrollTo("采购 APS 排程系统")
        scrollTo("设备联网改造")
        ui.waitText("已批准")
    }

    @Test
    fun aKpiValueThatIsNotANumberIsNotSent() {
        openProject()
        scrollTo("设备综合效率")
        val before = kpiReadings()
        ui.type("当前值", "七十")
        ui.text("录入").assertIsNotEnabled()
        ui.text("录入").performClick()
        ui.waitForIdle()
        assertEquals(before, kpiReadings())
    }
}
