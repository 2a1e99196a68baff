/*
 * Tests project detail, opened from the workbench card 生产排程数字化. It covers a plan item's status,
 * owner and due date, a KPI reading, and the decisions list. firstPlanItem and kpiReadings find
 * the project and the 设备综合效率 KPI by name through inEnterprise, so the assertions read server state
 * after the UI writes. The second test checks that a non-numeric KPI value leaves 录入 disabled and
 * sends nothing.
 */
package ai.zhen.ui.projects

import ai.zhen.MainActivity
import ai.zhen.StubRule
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
import androidx.compose.ui.test.performClick
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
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

    /**
     * Finds the project by title among today's projects, then takes the first item of its plan.
     */
    private fun firstPlanItem() = ui.inEnterprise { e ->
        getEnterprisePlan(e, getEnterpriseToday(e).projects.first { it.project.title == "生产排程数字化" }.project.id).first()
    }

    /**
     * Returns the KPI's reading values in the server's order. The first test expects the new
     * reading first.
     */
    private fun kpiReadings() = ui.inEnterprise { e -> getEnterpriseKpiReadings(e, getEnterpriseKpis(e).first { it.name == "设备综合效率" }.id).map { it.value } }

    private fun openProject() {
        ui.loginByPhone()
        ui.click("生产排程数字化")
        ui.waitText("梳理现有排产流程")
    }

    @Test
    fun planStatusOwnerDueAndKpiValueReachTheServerAndDecisionsShow() {
        openProject()
        // Each write waits for the one before: its button is enabled only while none runs.
        ui.clickEnabled("进行中")
        ui.type("负责人", "赵工")
        ui.clickEnabled("指派")
        ui.type("截止日", "2030-01-31")
        ui.clickEnabled("改期")
        ui.scrollTo("设备综合效率", substring = true)
        ui.type("当前值", "70")
        ui.clickEnabled("录入")
        // Waiting for the shown value ensures the last write has returned before the server state
        // is read.
        ui.waitText("当前 70%", substring = true)
        val item = firstPlanItem()
        assertEquals("in_progress" to "赵工", item.status to item.owner)
        // dueAt is an ISO instant. Converting it to the system zone must give back the typed date,
        // 2030-01-31.
        assertEquals(LocalDate.of(2030, 1, 31), Instant.parse(item.dueAt!!).atZone(ZoneId.systemDefault()).toLocalDate())
        assertEquals(70.0, kpiReadings().first(), 0.0)
        // The decisions sit below the KPIs and must be scrolled into view before 已批准 can be found.
        ui.scrollTo("采购 APS 排程系统", substring = true)
        ui.scrollTo("设备联网改造", substring = true)
        ui.waitText("已批准")
    }

    @Test
    fun aKpiValueThatIsNotANumberIsNotSent() {
        openProject()
        ui.scrollTo("设备综合效率", substring = true)
        val before = kpiReadings()
        ui.type("当前值", "七十")
        ui.text("录入").assertIsNotEnabled()
        ui.text("录入").performClick()
        // Lets any pending work finish, so a reading sent by mistake would show up in the
        // comparison.
        ui.waitForIdle()
        assertEquals(before, kpiReadings())
    }
}
