/*
 * Exercises the enterprise members screen. openMembers signs in, taps 成员 and waits for the member
 * 13800138000 already in the list. members() reads the list back through inEnterprise, so each UI
 * step can be checked against server state. One test adds a reviewer, changes its role and
 * disables it. The other checks that a blank ID keeps the add button disabled and that a duplicate
 * ID shows the server's refusal.
 */
package ai.zhen.ui.enterprise

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.click
import ai.zhen.clickEnabled
import ai.zhen.domain.model.EnterpriseMemberDto
import ai.zhen.inEnterprise
import ai.zhen.loginByPhone
import ai.zhen.text
import ai.zhen.type
import ai.zhen.waitText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Enterprise members, opened from the workbench's 成员 button, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MembersScreenTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /** The stand-in's member list, read through the app's own repository. */
    private fun members(): List<EnterpriseMemberDto> = ui.inEnterprise { getEnterpriseMembers(it) }

    private fun openMembers() {
        ui.loginByPhone()
        ui.click("成员")
        ui.waitText("13800138000")
    }

    @Test
    fun addAMemberThenChangeItsRoleAndDisableIt() {
        openMembers()
        ui.type("成员账号 ID", "13900139000")
        ui.click("审阅人")
        // clickEnabled is used because the button is enabled only once an ID is typed, as the
        // second test shows.
        ui.clickEnabled("确认添加")
        ui.waitText("审阅人 · 正常")
        // The label 审阅人 chosen in the UI must be stored as the role string reviewer.
        assertEquals("reviewer", members().first { it.actorId == "13900139000" }.role)
        ui.click("13900139000")
        ui.clickEnabled("项目负责人")
        ui.waitText("项目负责人 · 正常")
        ui.clickEnabled("停用")
        ui.waitText("项目负责人 · 已停用")
        val m = members().first { it.actorId == "13900139000" }
        // Role and status are paired, so one assertion covers both writes.
        assertEquals("project_lead" to "disabled", m.role to m.status)
    }

    @Test
    fun aBlankActorIdSendsNothingAndAnExistingOneShowsTheServersRefusal() {
        openMembers()
        ui.text("确认添加").assertIsNotEnabled()
        // Clicking the disabled button must send nothing. The final assertion confirms that only
        // the original member remains.
        ui.text("确认添加").performClick()
        ui.type("成员账号 ID", "13800138000")
        ui.clickEnabled("确认添加")
        // 409 is the HTTP conflict status for a duplicate member. It is matched as part of the
        // shown error text.
        ui.waitText("409", substring = true)
        assertEquals(listOf("13800138000"), members().map { it.actorId })
    }
}
