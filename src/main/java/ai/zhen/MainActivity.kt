package ai.zhen

import ai.zhen.ui.nav.ShareInbox
import ai.zhen.ui.nav.ZhenNav
import ai.zhen.ui.theme.ZhenTheme
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/** The launcher activity: the app's screens inside Zhen's theme; ACTION_SEND shares go to [ShareInbox]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (savedInstanceState == null) ShareInbox.offer(intent) // a recreate keeps the screen that took the share
        val container = (application as ZhenApp).container
        setContent { ZhenTheme { ZhenNav(container) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ShareInbox.offer(intent)
    }
}
