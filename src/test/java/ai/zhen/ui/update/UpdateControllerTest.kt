/*
 * Feeds UpdateController a fake manifest fetch with currentVersionCode 114. An offer appears only
 * for a strictly higher versionCode. A manual check reports "up to date" or the failure message,
 * while an automatic check stays silent.
 */
package ai.zhen.ui.update

import ai.zhen.data.remote.AppManifest
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateControllerTest {
    /**
     * Dispatchers.Unconfined runs the launched work in place until it first suspends. These fetch
     * lambdas never suspend, so state is final when check() returns.
     */
    private fun controller(fetch: suspend () -> AppManifest) =
        UpdateController(fetch, CoroutineScope(Dispatchers.Unconfined), currentVersionCode = 114)

    @Test
    fun offersOnlyAHigherVersionCode() {
        val newer = AppManifest(versionCode = 115, versionName = "1.0.105", downloadUrl = "https://example.com/a.apk")
        val c = controller { newer }
        c.check()
        assertEquals(newer, c.state.value.available)
        for (code in listOf(113, 114)) {
            val notNewer = controller { AppManifest(versionCode = code) }
            notNewer.check()
            assertEquals(UpdateUiState(), notNewer.state.value)
        }
    }

    @Test
    fun manualCheckReportsCurrentOrFailure() {
        val current = controller { AppManifest(versionCode = 114) }
        current.check(manual = true)
        assertNull(current.state.value.available)
        assertEquals(true, current.state.value.notice?.startsWith("已是最新版本"))
        current.dismiss()
        assertEquals(UpdateUiState(), current.state.value)

        // The exception's message becomes the notice verbatim, but only on a manual check.
        val failing = controller { throw IOException("timeout") }
        failing.check()
        assertEquals(UpdateUiState(), failing.state.value)
        failing.check(manual = true)
        assertEquals("timeout", failing.state.value.notice)
    }
}
