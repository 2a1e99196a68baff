/*
 * Drives the enterprise profile editor through MainActivity against the StubRule server.
 * openProfile signs in, taps 完善档案 and waits for the loaded profile's code. One test saves edits
 * and reads them back through the app's repository. The other stops the server to force a failed
 * save, then restarts it to show that a second save succeeds.
 */
package ai.zhen.ui.enterprise

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.type
import ai.zhen.waitText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The enterprise profile, opened from the home workbench, against the stand-in (which keeps its port when stopped and started again). */
@RunWith(RobolectricTestRunner::class)
class EnterpriseProfileTest {
    /**
     * Order 0 makes the stub server run before the order-1 rule launches MainActivity.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private fun openProfile() {
        ui.loginByPhone()
        ui.click("完善档案")
        ui.waitText("91330100MA2STUB01X")
    }

    @Test
    fun loadEditSaveAndSavedMark() {
        openProfile()
        ui.type("企业规模", "300-499 人")
        // Blank and whitespace-only lines between the two items must be dropped. The read-back
        // below expects exactly two entries.
        ui.type("核心痛点", "排产靠人工\n\n   \n交期不稳")
        ui.click("保存企业档案")
        ui.waitText("企业档案已保存")
        val saved = runBlocking { ui.repo.getEnterpriseProfile("ent_1") }!!
        assertEquals("300-499 人", saved.size)
        assertEquals(listOf("排产靠人工", "交期不稳"), saved.painPoints)
        ui.type("企业规模", "500 人以上")
        // Editing a field after a save must remove the saved notice. await polls until no node
        // shows it.
        ui.await("saved mark cleared by an edit") { ui.onAllNodesWithText("企业档案已保存").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aFailedSaveShowsItsError() {
        openProfile()
        stub.server.stop()
        ui.click("保存企业档案")
        // The connection error is matched as a substring, so the shown message may carry more text
        // around it.
        ui.waitText("Failed to connect", substring = true)
        stub.server.start()
        ui.click("保存企业档案")
        ui.waitText("企业档案已保存")
    }
}
