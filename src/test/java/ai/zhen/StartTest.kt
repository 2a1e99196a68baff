/*
 * Covers entry and exit paths of MainActivity against the stub server: session expiry, advanced
 * login with a blank field, logout from settings, and a share intent that seeds the home composer.
 * The short 470dp screen checks that these flows still work in little space.
 */
package ai.zhen

import ai.zhen.data.remote.AuthEvents
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starting through MainActivity against the stand-in: the advanced login, session expiry, logout, a shared text. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class StartTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionExpiryReturnsToLogin() {
        ui.loginByPhone()
        // The expiry event is raised straight from the test, not from a server reply, and the app
        // must show login again.
        AuthEvents.notifyExpired()
        ui.waitText("获取验证码")
    }

    @Test
    fun advancedLoginWithABlankFieldShowsItsErrorThenReachesHome() {
        ui.click("高级连接")
        // Emptying the access code makes the first connect fail validation with the combined
        // message, before any field is filled.
        ui.type("访问码", "")
        ui.click("连接")
        ui.waitText("请填写服务器地址、用户名和访问码")
        ui.type("服务器地址", stub.url)
        ui.type("用户名", "tester")
        ui.type("访问码", stub.server.accessCode)
        ui.click("连接")
        ui.waitDesc("菜单")
    }

    @Test
    fun logoutFromSettingsReturnsToLogin() {
        ui.loginByPhone()
        ui.clickDesc("菜单")
        ui.clickDesc("设置")
        ui.click("退出登录")
        ui.waitText("获取验证码")
    }

    @Test
    fun sharedTextSeedsTheHomeComposer() {
        ui.loginByPhone()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "分享来的一段话")
        // The intent is delivered to the running activity as a new intent on the main thread, the
        // way a share reaches an activity that is already open.
        ui.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, share) }
        // The shared text is expected to appear in the composer that "问助手" opens.
        ui.click("问助手")
        ui.waitText("分享来的一段话")
    }
}
