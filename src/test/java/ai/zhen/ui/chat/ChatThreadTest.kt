package ai.zhen.ui.chat

import ai.zhen.MainActivity
import ai.zhen.StubRule
import ai.zhen.await
import ai.zhen.click
import ai.zhen.clickDesc
import ai.zhen.loginByPhone
import ai.zhen.repo
import ai.zhen.scrollTo
import ai.zhen.waitText
import ai.zhen.ui.nav.ZhenNavigator
import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.GraphicsMode

/** Chat threads through MainActivity against the stand-in: sending, requests, history, tool cards and a recreate. */
@RunWith(RobolectricTestRunner::class)
class ChatThreadTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private fun newChat() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.click("新对话")
        ui.waitText("补充或提问…")
    }

    /** Types into the composer (the last text field) and presses send. */
    private fun send(text: String) {
        ui.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        ui.clickDesc("发送")
    }

    /** The drawn pixels of the first node described [desc]. */
    private fun pixels(desc: String): List<Int> {
        val r = ui.onAllNodesWithContentDescription(desc).onFirst().fetchSemanticsNode().boundsInWindow
        val root = ui.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        return (r.left.toInt() until r.right.toInt()).flatMap { x -> (r.top.toInt() until r.bottom.toInt()).map { y -> shot.getPixel(x, y) } }
    }

    /** The items of each turn of the stand-in's only thread, as JSON text. */
    private fun serverTurns(): List<String> {
        val token = stub.server.tokenFor("probe")
        fun get(path: String) = (URL(stub.url + path).openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $token") }.inputStream.readBytes().decodeToString()
        val thread = Regex("\"id\":\"(th_\\d+)\"").find(get("v1/threads"))!!.groupValues[1]
        return Regex("\"id\":\"(turn_\\d+)\"").findAll(get("v1/threads/$thread/turns")).map { get("v1/turns/${it.groupValues[1]}/items") }.toList()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sendStreamsTheReplyRetitlesRatesSteersStopsAndRetries() {
        newChat()
        send("季度复盘\n请整理要点")
        ui.waitText("季度复盘") // thread.updated retitles the thread
        ui.waitText("你说：「季度复盘", substring = true)
        val before = pixels("有帮助")
        ui.clickDesc("有帮助")
        assertNotEquals("rating fills the thumb", before, pixels("有帮助"))

        send("请补充：预算多少")
        ui.waitText("需要你补充信息")
        send("预算十万") // running: a steer
        ui.await("steer on the stand-in") { "预算十万" in serverTurns().last() }
        ui.clickDesc("停止")
        ui.waitText("预算十万")
        ui.await("input card gone") { ui.onAllNodesWithText("需要你补充信息").fetchSemanticsNodes().isEmpty() }

        send("这一步会出错")
        ui.waitText("工具执行失败", substring = true)
        ui.click("重试")
        ui.await("resent") { serverTurns().count { "这一步会出错" in it } == 2 }
    }

    @Test
    fun approvalsAndUserInputsAreAnswered() {
        ui.runOnUiThread {
            shadowOf(ui.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = ui.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47; time = 1 })
        }
        newChat()
        send("把会议纪要写入文件")
        ui.click("批准")
        ui.waitText("已获批准", substring = true)
        send("审批：删除旧稿")
        ui.click("拒绝")
        ui.waitText("已拒绝：用户拒绝")

        send("请选择：方案甲、方案乙")
        ui.click("方案甲")
        ui.waitText("你的回复：「方案甲」", substring = true)

        ui.clickDesc("智能体")
        ui.click("电商文案") // the agent's seed asks for free text
        ui.waitText("需要你补充信息")
        ui.click("提交") // blank: ignored
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("手工皂")
        ui.click("提交")
        ui.waitText("你的回复：「手工皂」", substring = true)

        send("发送我的位置")
        ui.click("发送当前位置")
        ui.waitText("你的回复：「31.230000,121.470000」", substring = true)
        ui.scrollTo("中心 31.23000, 121.47000")
    }

    @Test
    fun historyLoadsMoreAndShowsEveryToolCard() {
        val s = stub.server
        val th = synchronized(s.lock) { s.threads.create("code", "旧对话", null) }
        val attachment = mapOf("name" to "纪要.txt", "path" to "uploads/纪要.txt", "mimeType" to "text/plain", "size" to 12)
        val words = "查「星河科技有限公司」工商。股东张三 60%。董事长王五。尽调。软件补贴政策。存证。出报告。地图 外滩。图表 一月 3，二月 5。搜索 纪要"
        (1..11).forEach { n ->
            val t = synchronized(s.lock) { s.threads.start(th, if (n < 11) "第${n}问" else words, "13800138000", if (n < 11) emptyList() else listOf(attachment)) }
            while (!t.ended) Thread.sleep(5)
        }
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.click("旧对话")
        ui.waitText("待核实 · 1") // the last reply's 待核实 notes
        ui.scrollTo("加载更早的消息")
        ui.click("加载更早的消息")
        ui.scrollTo("第1问")

        // one card of each type, each by what only it shows
        listOf("60%", "王五", "来源：消息与本地档案", "匹配 1 项", "证书编号", "外滩", "最大 5 · 最小 3", "搜索：纪要").forEach { ui.scrollTo(it) }
        ui.scrollTo("company_lookup 完成", substring = true)
        ui.click("+ 监控") // the company-lookup card's, first in its item
        ui.waitText("已监控")
        // The toast's collector is resumed by a post to the main looper that can land after the
        // last idle; run it before reading the toast.
        ui.await("toast") { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "已加入监控：星河科技有限公司，有工商变动会通知你" }
        ui.await("subscribed") { runBlocking { ui.repo.listCompanyWatches() }.any { it.companyName == "星河科技有限公司" } }
        ui.scrollTo("星河科技有限公司 报告")
        ui.click("材料")
        ui.click("来源·纪要.txt")
        val opened = shadowOf(ui.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("uploads/纪要.txt", opened.dataString)
    }

    @Test
    fun recreateKeepsTheOpenThreadAndFinishingClearsItsViewModels() {
        newChat()
        send("季度复盘")
        ui.waitText("你说：「季度复盘」", substring = true)
        fun chat() = ViewModelProvider(ViewModelProvider(ui.activity)[ZhenNavigator::class.java].top)[ChatViewModel::class.java]
        val kept = chat()
        ui.activityRule.scenario.recreate()
        ui.waitText("你说：「季度复盘」", substring = true)
        assertSame(kept, chat())
        ui.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(kept.viewModelScope.isActive)
    }
}
