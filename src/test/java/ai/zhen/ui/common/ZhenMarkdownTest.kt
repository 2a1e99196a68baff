/*
 * Renders one Markdown sample through MarkdownText inside ZhenTheme and checks what each block and
 * inline kind turns into. The host rule runs first, so the compose rule's plain ComponentActivity
 * can be launched. The single test then sets the content and gathers every Text value from the
 * unmerged tree. It asserts on the flattened strings and on the amber-coloured spans of one
 * paragraph.
 */
package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import ai.zhen.ui.theme.ZhenTheme
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every block and inline kind renders its text; a 待核实 is kept and highlighted. */
@RunWith(RobolectricTestRunner::class)
class ZhenMarkdownTest {
    /** The manifest names only MainActivity: register the compose rule's host activity. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Without this entry the compose rule has no registered activity to launch.
            // addActivityIfNotPresent leaves an existing entry as it is.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    /**
     * Order 1 makes this rule run inside the host rule, so the activity is already registered when
     * it starts.
     */
    @get:Rule(order = 1) val ui = createComposeRule()

    /**
     * trimIndent strips the shared leading indent, so every line starts at column zero. The blank
     * line after the table ends it, so the pipe line that follows is read on its own.
     */
    private val md = """
        # 标题
        这是**粗体**、*斜体*、__也粗__、_也斜_、***粗斜***、[链接](https://example.com)和`code`。
        数据来源待核实，请复核。

        - 甲
        * 乙
        1. 第一
        2) 第二
        > 引用
        ```kotlin
        val x = 1
        ```
        | 名称 | 数量 |
        |---|:--:|
        | 苹果 | 3 |

        单行 | 不是表格

        结尾
    """.trimIndent()

    @Test(timeout = 60_000)
    fun rendersEveryBlockAndInlineKind() {
        ui.setContent { ZhenTheme { MarkdownText(md) } }
        // The unmerged tree keeps each Text on its own node instead of folding it into a parent. A
        // node may hold several AnnotatedStrings, hence the flatMap.
        val texts = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        val plain = texts.map { it.text }
        // Headings, inline markup resolved, links by their text, code spans padded.
        assertTrue("$plain", plain.containsAll(listOf("标题", "这是粗体、斜体、也粗、也斜、粗斜、链接和 code 。")))
        // Bullets, numbered items with their markers, quotes, code blocks.
        assertTrue("$plain", plain.containsAll(listOf("甲", "乙", "1. ", "第一", "2. ", "第二", "引用")))
        // The code block line is compared after trimming, so padding around it does not matter.
        assertTrue("$plain", plain.any { it.trim() == "val x = 1" })
        // Tables: outer pipes trimmed, the separator row not shown; a pipe line before a blank one stays a paragraph.
        assertTrue("$plain", plain.containsAll(listOf("名称", "数量", "苹果", "3", "单行 | 不是表格", "结尾")))
        // No empty node may appear, and no fragment of the table's separator row.
        assertFalse("$plain", plain.any { it.isEmpty() || it.contains("---") || it.contains("|--") })
        // The 待核实 marker is kept in its paragraph and carries the amber accent.
        val flagged = texts.single { it.text == "数据来源待核实，请复核。" }
        // Only the ranges styled with Zhen.amber are kept. The text they cover must be exactly one
        // 待核实.
        assertEquals(listOf("待核实"), flagged.spanStyles.filter { it.item.color == Zhen.amber }.map { flagged.text.substring(it.start, it.end) })
    }
}
