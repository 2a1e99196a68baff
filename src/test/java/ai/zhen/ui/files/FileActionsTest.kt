/*
 * Checks the file actions reached from three places: an attachment in a thread transcript, the
 * thread's deliverables list and the library. openThreadWithUpload seeds a thread through the
 * repository before navigating to it. started() polls the shadow activity for the next launched
 * intent. Each test ends by inspecting the intent the app fires: ACTION_VIEW to open, a chooser
 * wrapping ACTION_SEND to share, and ACTION_CREATE_DOCUMENT to save. For the save, the test feeds
 * the picker's result back by hand.
 */
package ai.zhen.ui.files

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.waitText
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A workspace file opened from the transcript, the thread's deliverables list and the library: downloaded, then open / share / save. */
@RunWith(RobolectricTestRunner::class)
class FileActionsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /** Signs in, starts a thread whose message carries an uploaded file, and opens it from the project list. */
    private fun openThreadWithUpload() {
        ui.loginByPhone()
        runBlocking {
            // The upload comes first, and the handle it returns is attached to the thread's first
            // turn.
            val file = ui.repo.uploadAttachment("三条产线的排产需求".toByteArray(), "需求.txt", "text/plain")
            ui.repo.startTurn(ui.repo.createChatThread("排产需求").id, "请看附件", attachments = listOf(file))
        }
        ui.clickDesc("菜单")
        ui.click("项目")
        ui.click("排产需求")
    }

    private fun started(): Intent {
        var intent: Intent? = null
        // nextStartedActivity is null until the app starts something, so it is polled inside
        // await. Each call consumes one recorded intent.
        ui.await("an activity started") { intent = shadowOf(ui.activity).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun transcriptFileIsDownloadedThenOpened() {
        openThreadWithUpload()
        ui.click("需求.txt")
        // The share and save actions appear once the download has finished, so the cached copy can
        // be read next.
        ui.waitText("分享")
        ui.waitText("保存到…")
        // The download lands under cacheDir/workspace/uploads with the file's original name.
        assertEquals("三条产线的排产需求", File(ui.activity.cacheDir, "workspace/uploads/需求.txt").readText())
        ui.click("打开")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
    }

    @Test
    fun deliverablesListFileIsShared() {
        openThreadWithUpload()
        // The top bar's third icon button (no label) opens the thread's deliverables.
        ui.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[2].performClick()
        ui.click("需求.txt")
        ui.click("分享")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun libraryFileIsSaved() {
        ui.loginByPhone()
        val name = runBlocking { ui.repo.generateEnterpriseBrief("ent_1") }.name
        ui.clickDesc("菜单")
        ui.click("库")
        val dest = File(ui.activity.filesDir, "saved.md")
        // A file's descriptor is out of Robolectric's reach, so the chosen document is a plain stream.
        shadowOf(ui.activity.contentResolver).registerOutputStream(Uri.fromFile(dest), FileOutputStream(dest))
        // save opens the file's sheet and waits for the create-document request. It then answers
        // with the given result code and the destination URI, as the system picker would.
        fun save(result: Int) {
            ui.click(name)
            ui.click("保存到…")
            var pick: Intent? = null
            ui.await("save picker") { pick = shadowOf(ui.activity).nextStartedActivityForResult?.intent; pick != null }
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick!!.action)
            // receiveResult delivers the result to the activity, so it runs on the UI thread.
            ui.runOnUiThread { shadowOf(ui.activity).receiveResult(pick, result, Intent().setData(Uri.fromFile(dest))) }
        }
        save(Activity.RESULT_CANCELED)
        // A cancelled pick must write nothing, leaving the destination empty.
        assertEquals(0L, dest.length())
        save(Activity.RESULT_OK)
        ui.await("saved") { ShadowToast.getTextOfLatestToast() == "已保存" }
        // The saved bytes must equal the deliverable as stored in the server's workspace.
        assertEquals(File(stub.server.workspace, "deliverables/$name").readText(), dest.readText())
    }
}
