/*
 * Runs the app the way a user first sees it and saves screenshots. It starts the stub server,
 * waits for the login screen, signs in by phone code, waits for home, and writes a PNG of each
 * screen. Native graphics mode makes drawing produce real pixels, and the fixed screen qualifiers
 * fix the image size.
 */
package ai.zhen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the stand-in server, then the app through MainActivity under Robolectric,
 * signing in by the phone code as a new user would; the first screens are written to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class RunApp {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun startSignInAndShowHome() {
        // The get-code button is waited for so the login screen is fully composed before the first
        // shot.
        ui.waitText("获取验证码")
        shot("1-login")
        ui.loginByPhone()
        ui.waitText("今天要决策")
        shot("2-home")
    }

    private fun shot(name: String) {
        ui.waitForIdle()
        // The decor view holds the whole window, so the bitmap takes its size and covers the full
        // screen.
        val root = ui.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The "zhen.shots" property overrides the output folder, and mkdirs creates it if needed.
        val file = File(System.getProperty("zhen.shots") ?: "target/screens", "$name.png")
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}
