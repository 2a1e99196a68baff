/*
 * Test scaffolding shared by the UI tests. StubRule starts a stub server per test and publishes
 * its URL through the "zhen.server" system property. It first resets JVM-wide statics that survive
 * between Robolectric tests. The AppUi extensions wrap Compose test lookups with waits: await
 * polls a condition and dumps the whole semantics tree on timeout, and click, type, scrollTo and
 * the rest wait for their node before acting and then wait for idle. StubRule must run before the
 * Compose rule so the property exists when the activity starts.
 */
package ai.zhen

import ai.zhen.data.ZhenRepository
import ai.zhen.stub.StubServer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The stand-in server for one test, with the app's server setting pointed at it before the app starts.
 * It first mends the JVM-wide state an earlier test can leave behind (FileProvider's roots, Compose's UI dispatcher).
 */
class StubRule(private val make: () -> StubServer = { StubServer(stepDelayMs = 5) }) : ExternalResource() {
    // These are set in before(); reading them earlier throws UninitializedPropertyAccessException.
    lateinit var server: StubServer
    lateinit var url: String

    // The statics are reset first, then the server starts, and only then is the property set,
    // because the app reads the property when it launches.
    override fun before() {
        // FileProvider caches its roots statically, but each Robolectric test gets new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Compose's AndroidUiDispatcher.Main lives as long as the JVM, but Robolectric empties the main
        // looper and the Choreographer between tests. A dispatch it had posted when an earlier test
        // ended is lost, and it never posts again: snapshot changes are no longer applied and Compose
        // never gets idle. Clear its "posted" flags and post once, which also runs what it still holds.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // The two private flags are cleared by reflection, so a rename of either field makes
        // getDeclaredField throw and fails every test here.
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        server = make()
        // start() returns the server's base URL, which the tests also read back through url.
        url = server.start()
        System.setProperty("zhen.server", url)
    }

    // Clearing the property stops the next test from inheriting this server's address.
    override fun after() {
        server.stop()
        System.clearProperty("zhen.server")
    }
}

/**
 * The star projections let every helper work with any activity and rule type.
 */
typealias AppUi = AndroidComposeTestRule<*, *>

/** Waits for [cond]; on a timeout the failure shows what the screen holds. */
fun AppUi.await(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    // waitUntil polls cond until it holds or timeoutMs passes, then throws
    // ComposeTimeoutException.
    try {
        waitUntil(timeoutMs, cond)
    } catch (e: ComposeTimeoutException) {
        // Printing every root, not just the first, also captures dialogs and popups, which sit in
        // roots of their own.
        throw AssertionError("not shown: $what\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }
}

/**
 * This waits until at least one node matches; several matches are fine.
 */
fun AppUi.waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    await(text, timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppUi.text(text: String, substring: Boolean = false): SemanticsNodeInteraction =
    onAllNodesWithText(text, substring).onFirst()

fun AppUi.click(text: String, substring: Boolean = false) {
    waitText(text, substring)
    // Scrolling fails for nodes outside a scrollable container, and that failure is ignored so the
    // click still happens.
    runCatching { text(text, substring).performScrollTo() }
    text(text, substring).performClick()
    waitForIdle()
}

/** Clicks the first enabled node showing [label], waiting until there is one (a write may still be running). */
fun AppUi.clickEnabled(label: String) {
    // Disabled copies of the label are skipped, so this waits out a button that stays disabled
    // while a write runs.
    await("$label (enabled)") { onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(label) and isEnabled()).onFirst().performClick()
    waitForIdle()
}

/** Scrolls whichever list holds [label] to it, waiting for it to appear there (a write may still be running). */
fun AppUi.scrollTo(label: String, substring: Boolean = false) = await(label) {
    // performScrollToNode throws when the list has no match, so each list is tried in turn. await
    // repeats the whole pass until one of them succeeds.
    val lists = onAllNodes(hasScrollToNodeAction())
    lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(label, substring)) }.isSuccess }
}

/**
 * The back dispatcher must be called on the main thread, hence runOnUiThread.
 */
fun AppUi.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** The app's own repository, to read the stand-in's state as the app sees it. */
val AppUi.repo: ZhenRepository get() = (activity.application as ZhenApp).container.repository

/** Runs [block] on the app's repository with the current enterprise id. */
fun <T> AppUi.inEnterprise(block: suspend ZhenRepository.(String) -> T): T =
    runBlocking { repo.block(repo.loadEnterpriseContext().currentEnterpriseId!!) }

fun AppUi.waitDesc(desc: String) =
    await(desc) { onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the first node whose content description is [desc] (icon buttons). */
fun AppUi.clickDesc(desc: String) {
    waitDesc(desc)
    // As in click, a failed scroll is ignored before the click.
    runCatching { onAllNodesWithContentDescription(desc).onFirst().performScrollTo() }
    onAllNodesWithContentDescription(desc).onFirst().performClick()
    waitForIdle()
}

/** Replaces the text of the field labelled or showing [label]. */
fun AppUi.type(label: String, value: String) {
    // A substring match on text catches both a field's label and its current contents, and only
    // nodes that accept text input qualify.
    val field = hasSetTextAction() and hasText(label, substring = true)
    await(label) { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(field).onFirst().performTextReplacement(value)
    waitForIdle()
}

/** Signs in by the phone-code path, as a new user does (the code comes back prefilled), and waits for home. */
fun AppUi.loginByPhone(phone: String = "13800138000") {
    // "获取验证码" prefills the code from the stub server, so "登录" needs no code to be typed. The menu
    // icon's description marks that home is shown.
    type("手机号", phone)
    click("获取验证码")
    click("登录")
    waitDesc("菜单")
}
