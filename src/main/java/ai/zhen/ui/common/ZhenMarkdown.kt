/*
 * Renders markdown text as Compose UI: parseBlocks turns the text into MdBlock values line by
 * line, RenderBlock draws each block, and inline turns a block's text into an AnnotatedString with
 * code, link, bold, italic and highlight spans. MarkdownText either memoizes a single parse or,
 * while text streams in with a trailing cursor, uses an incremental parse. During streaming,
 * safeStreamSplit separates the text before the last blank line so that its parse is reused, and
 * sanitizeTail strips half-typed inline markers from the cursor block. Tables and code blocks have
 * their own views, which scroll horizontally.
 */
package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Render model ──────────────────────────────────────────────────────────────

/** One block of parsed markdown. */
private sealed class MdBlock
/**
 * Blank marks an empty source line and renders as a 6dp gap; Rule comes from a line of exactly
 * three -, * or _ characters.
 */
private data object Blank : MdBlock()
private data object Rule : MdBlock()
/** A markdown heading block with its [level] and [text]. */
private data class Heading(val level: Int, val text: String) : MdBlock()
private data class Paragraph(val text: String) : MdBlock()
/**
 * indent is the leading spaces divided by two. marker is empty for "-", "*" and "+" bullets, and
 * is the number plus "." for numbered items, so "  3) item" gives indent 1, marker "3." and text
 * "item".
 */
private data class Bullet(val indent: Int, val marker: String, val text: String) : MdBlock()
private data class Quote(val text: String) : MdBlock()
/**
 * lang is whatever follows the opening fence, trimmed; it is stored but not used when drawing.
 */
private data class CodeBlock(val lang: String, val code: String) : MdBlock()
/**
 * Rows can be shorter or longer than the header; TableView gives short rows empty cells.
 */
private data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock()

/**
 * The groups are the leading whitespace, the number and the item text; both "1." and "1)" are
 * accepted.
 */
private val NUMBERED = Regex("""(\s*)(\d+)[.)]\s+(.*)""")
/**
 * Matches separator rows such as "|---|:--:|" or "--- | ---"; at least one dash run followed by a
 * pipe is required.
 */
private val TABLE_SEP = Regex("""\s*\|?(\s*:?-+:?\s*\|)+\s*(:?-+:?\s*)?""")
/**
 * Group 1 is the link text and group 2 is the URL, which has no spaces or ")"; only the text is
 * shown.
 */
private val LINK = Regex("""\[([^\]]+)]\(([^)\s]+)\)""")
/**
 * The match is non-greedy, so "***a*** and ***b***" yields two matches.
 */
private val BOLD_ITALIC = Regex("""\*\*\*(.+?)\*\*\*""")
/**
 * The ** form fills group 1 and the __ form fills group 2, leaving the other group empty;
 * appendFormatted picks the filled one with ifEmpty.
 */
private val BOLD = Regex("""\*\*(.+?)\*\*|__(.+?)__""")
/**
 * Uses the same two-group layout as BOLD; the contents cannot contain the marker character itself.
 */
private val ITALIC = Regex("""\*([^*]+)\*|_([^_]+)_""")

/**
 * Style for inline code spans; its background matches the code block view.
 */
private val CODE_STYLE = SpanStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 13.5.sp,
    background = Zhen.pill2,
)
private val LINK_STYLE = SpanStyle(color = Zhen.ink, textDecoration = TextDecoration.Underline, fontWeight = FontWeight.Medium)

// ── View ──────────────────────────────────────────────────────────────────────

@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    trailingCursor: Boolean = false,
) {
    /**
     * Streaming text goes through the split parse, and finished text is parsed once per distinct
     * string.
     */
    val blocks = if (trailingCursor) {
        rememberIncrementalBlocks(text)
    } else {
        remember(text) { parseBlocks(text) }
    }

    Column(modifier) {
        blocks.forEachIndexed { i, block ->
            val isLast = i == blocks.lastIndex
            // Only the final block gets the cursor flag, so only that block has its tail
            // sanitized.
            RenderBlock(block, isLast && trailingCursor)
        }
    }
}

// While streaming, the settled prefix is memoized separately so only the
// still-growing tail is reparsed when the text changes.
@Composable
private fun rememberIncrementalBlocks(text: String): List<MdBlock> {
    // Each memo below is keyed on a string, so when new characters land only in the tail, stable
    // keeps its value and its parse is reused.
    val (stable, tail) = remember(text) { safeStreamSplit(text) }
    val stableBlocks = remember(stable) { parseBlocks(stable) }
    val tailBlocks = remember(tail) { parseBlocks(tail) }
    // The concatenation runs again only when either list changes.
    return remember(stableBlocks, tailBlocks) { stableBlocks + tailBlocks }
}

/**
 * Split streamed markdown after the last blank line; everything before it is
 * "settled". If that point lies inside an open code fence, nothing is settled.
 */
private fun safeStreamSplit(text: String): Pair<String, String> {
    // pos points at the first newline of the last blank-line pair.
    val pos = text.lastIndexOf("\n\n")
    if (pos < 0) return "" to text
    // The prefix keeps that first newline and the tail starts at the second, so "a\n\nb" splits
    // into "a\n" and "\nb".
    val prefix = text.substring(0, pos + 1)
    // Don't split inside an unclosed code fence.
    val fenceCount = Regex("```").findAll(prefix).count()
    // An odd count means the prefix opens a fence without closing it. "```kotlin\nx\n\ny" has one
    // fence, so the whole text stays in the tail and is parsed as one piece.
    if (fenceCount % 2 == 1) return "" to text
    return prefix to text.substring(pos + 1)
}

// ── Parsing ───────────────────────────────────────────────────────────────────

private fun parseBlocks(text: String): List<MdBlock> {
    val out = ArrayList<MdBlock>()
    val lines = text.split("\n")
    var i = 0

    // A table starts at a line containing a pipe whose next line is a separator row; getOrNull
    // makes the check false on the last line.
    fun isTableAt(idx: Int) = lines.getOrNull(idx)?.contains("|") == true &&
        lines.getOrNull(idx + 1)?.let { TABLE_SEP.matches(it) } == true

    // Every branch advances i: the fence and table branches move it themselves and then continue,
    // and the others fall through to the increment at the bottom.
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()

        // Fenced code block.
        if (t.startsWith("```")) {
            // "```kotlin" gives lang "kotlin"; a bare fence gives an empty lang.
            val lang = t.removePrefix("```").trim()
            val body = StringBuilder()
            i++
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                body.append(lines[i]).append('\n')
                i++
            }
            if (i < lines.size) i++ // closing fence
            out += CodeBlock(lang, body.toString().trimEnd(*charArrayOf()))
            continue
        }

        when {
            t.isEmpty() -> out += Blank
            // Only these exact three-character lines count; "----" falls through to the later
            // cases and becomes a paragraph.
            t == "---" || t == "***" || t == "___" -> out += Rule
            t.startsWith("#") -> {
                // The hashes are counted and clamped to 1..6, then that many characters are
                // dropped, so "### Title" gives level 3 and text "Title".
                val level = t.takeWhile { it == '#' }.length.coerceIn(1, 6)
                out += Heading(level, t.drop(level).trim())
            }
            // This test comes after the heading test, so a "#" line that contains a pipe is still
            // a heading.
            isTableAt(i) -> {
                val header = splitRow(line)
                // Skips the header and separator rows; body rows continue until a line without a
                // pipe or a blank line.
                i += 2
                val rows = ArrayList<List<String>>()
                while (i < lines.size && lines[i].contains("|") && lines[i].trim().isNotEmpty()) {
                    rows += splitRow(lines[i]); i++
                }
                out += Table(header, rows)
                continue
            }
            t.startsWith(">") -> out += Quote(t.removePrefix(">").trim())
            isBullet(line) -> out += Bullet(indentOf(line), "", stripBullet(line))
            // matches requires the whole line to fit, then find runs the regex again to read the
            // groups; the !! holds because a full match implies that find succeeds.
            NUMBERED.matches(line) -> {
                val m = NUMBERED.find(line)!!
                out += Bullet(m.groupValues[1].length / 2, m.groupValues[2] + ".", m.groupValues[3])
            }
            else -> out += Paragraph(t)
        }
        i++
    }
    return out
}

/**
 * The outer pipes and spaces are trimmed first, so "| a | b |" gives ["a", "b"] with no empty edge
 * cells.
 */
private fun splitRow(line: String): List<String> =
    line.trim().trim('|', ' ').split("|").map { it.trim() }

private fun isBullet(line: String): Boolean {
    val t = line.trimStart()
    // The space after the marker is required, so "*bold*" at the start of a line is not a bullet.
    return t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")
}

private fun stripBullet(line: String) =
    line.trimStart().removePrefix("- ").removePrefix("* ").removePrefix("+ ").removePrefix("")

/**
 * Four leading spaces give indent 2, which is drawn as 32dp of start padding.
 */
private fun indentOf(line: String): Int {
    val lead = line.length - line.trimStart().length
    return lead / 2
}

// ── Blocks ────────────────────────────────────────────────────────────────────

@Composable
private fun RenderBlock(block: MdBlock, cursor: Boolean) {
    when (block) {
        // Rule draws a 1dp line with 8dp of space above and below.
        Blank -> Box(Modifier.height(6.dp))
        Rule -> Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .height(1.dp)
                .background(Zhen.line),
        )
        is Heading -> Text(
            text = inline(block.text, cursor),
            color = Zhen.ink,
            fontSize = when (block.level) { 1 -> 20.sp; 2 -> 17.sp; 3 -> 15.5.sp; else -> 15.sp },
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
        )
        is Paragraph -> Text(
            text = inline(block.text, cursor),
            color = Zhen.ink,
            fontSize = 15.sp,
            lineHeight = 24.sp,
            modifier = Modifier.padding(vertical = 1.dp),
        )
        is Bullet -> Row(
            Modifier.padding(start = (block.indent * 16).dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = block.marker + " ",
                color = Zhen.ink2,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = inline(block.text, cursor),
                color = Zhen.ink,
                fontSize = 15.sp,
                lineHeight = 24.sp,
            )
        }
        is Quote -> Row(
            Modifier.padding(vertical = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The quote bar has a fixed 20dp height, so it stays one line tall even when the quote
            // text wraps.
            Box(
                Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Zhen.line),
            )
            Text(
                text = inline(block.text, cursor),
                color = Zhen.ink2,
                fontSize = 15.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 24.sp,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        is CodeBlock -> CodeBlockView(block)
        is Table -> TableView(block)
    }
}

@Composable
private fun CodeBlockView(block: CodeBlock) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Zhen.pill2)
            .padding(12.dp),
    ) {
        // Code text is shown verbatim with no inline parsing, and long lines scroll sideways
        // instead of wrapping.
        Text(
            text = block.code,
            color = Zhen.ink,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        )
    }
}

/**
 * Natural column widths, clamped to a fixed range, and horizontally
 * scrollable when the total overflows.
 */
@Composable
private fun TableView(block: Table) {
    // The column count is the widest of the header and the rows, so ragged rows get empty cells.
    val cols = maxOf(block.header.size, block.rows.maxOfOrNull { it.size } ?: 0)
    if (cols == 0) return
    // Each column is eleven units per character of its longest cell plus 22, clamped to 76..220: 8
    // characters give 110, 2 give 76 and 30 give 220.
    val colWidths = remember(block) {
        (0 until cols).map { c ->
            val longest = (listOf(block.header) + block.rows).maxOf { row ->
                row.getOrElse(c) { "" }.length
            }
            (longest * 11 + 22).coerceIn(76, 220)
        }
    }
    // Used for the divider so that it spans the full scrollable width, not just the visible box.
    val totalWidth = colWidths.sum()

    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Zhen.pill2.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            TableRow(block.header, cols, colWidths, header = true, striped = false)
            Box(Modifier.width(totalWidth.dp).height(1.dp).background(Zhen.line))
            // Odd-indexed body rows get the tinted stripe, so the first body row is plain.
            block.rows.forEachIndexed { idx, row ->
                TableRow(row, cols, colWidths, header = false, striped = idx % 2 == 1)
            }
        }
    }
}

@Composable
private fun TableRow(
    cells: List<String>,
    cols: Int,
    colWidths: List<Int>,
    header: Boolean,
    striped: Boolean,
) {
    // Each row is sized to the sum of the column widths, so every row lines up under the header.
    Row(
        Modifier
            .width(colWidths.sum().dp)
            .background(if (striped) Zhen.pill2.copy(alpha = 0.4f) else Color.Transparent),
        verticalAlignment = Alignment.Top,
    ) {
        for (c in 0 until cols) {
            Text(
                text = inline(cells.getOrElse(c) { "" }, false),
                color = if (header) Zhen.ink else Zhen.ink2,
                fontSize = 13.5.sp,
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 19.sp,
                modifier = Modifier
                    .width(colWidths[c].dp)
                    .padding(horizontal = 10.dp, vertical = 9.dp),
            )
        }
    }
}

// ── Inline spans ──────────────────────────────────────────────────────────────

private fun inline(text: String, cursor: Boolean): AnnotatedString {
    // Only the cursor block is sanitized; dangling markers elsewhere render as typed.
    val source = if (cursor) sanitizeTail(text) else text
    return buildAnnotatedString {
        // Code spans first: their content is taken literally.
        var i = 0
        while (i < source.length) {
            // Backticks are paired from left to right. Text between and after the pairs goes
            // through appendFormatted, so emphasis inside a code span is never parsed.
            val open = source.indexOf('`', i)
            if (open < 0) { appendFormatted(source.substring(i)); break }
            val close = source.indexOf('`', open + 1)
            // An unmatched opener is rendered as a literal backtick along with the rest of the
            // text.
            if (close < 0) { appendFormatted(source.substring(i)); break }
            if (open > i) appendFormatted(source.substring(i, open))
            withStyle(CODE_STYLE) {
                // Code span content with a space on each side.
                append(" " + source.substring(open + 1, close) + " ")
            }
            i = close + 1
        }
        if (cursor) {
            withStyle(SpanStyle(color = Zhen.ink3)) { append("") }
        }
    }
}

/** Append text with link/bold/italic markup resolved into spans. */
private fun AnnotatedString.Builder.appendFormatted(text: String) {
    var i = 0
    while (i < text.length) {
        // All four patterns are searched from i on each pass, and the earliest start wins.
        // minByOrNull keeps the first of several equal starts, so list order breaks ties and
        // "***x***" goes to bold-italic rather than bold.
        val nextLink = LINK.find(text, i)
        val boldItalic = BOLD_ITALIC.find(text, i)
        val bold = BOLD.find(text, i)
        val italic = ITALIC.find(text, i)

        val match = listOfNotNull(nextLink, boldItalic, bold, italic)
            .minByOrNull { it.range.first }
        if (match == null) { appendHighlighted(text.substring(i)); return }
        if (match.range.first > i) appendHighlighted(text.substring(i, match.range.first))

        when (match) {
            // Link text is only highlighted, not parsed for emphasis, and the URL is dropped.
            nextLink -> withStyle(LINK_STYLE) { appendHighlighted(match.groupValues[1]) }
            boldItalic -> withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)) {
                // Emphasis contents recurse, so "**a *b* c**" shows italic inside bold.
                appendFormatted(match.groupValues[1])
            }
            bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendFormatted(match.groupValues[1].ifEmpty { match.groupValues[2] })
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendFormatted(match.groupValues[1].ifEmpty { match.groupValues[2] })
            }
        }
        // Continues after the full match, so the markers themselves are never appended.
        i = match.range.last + 1
    }
}

/** Append text, rendering each highlight marker with the amber accent. */
private fun AnnotatedString.Builder.appendHighlighted(text: String) {
    var i = 0
    while (i < text.length) {
        // The highlight marker is matched as literal text; everything around it passes through
        // unchanged.
        val hit = text.indexOf("待核实", i)
        if (hit < 0) { append(text.substring(i)); return }
        if (hit > i) append(text.substring(i, hit))
        withStyle(
            SpanStyle(
                color = Zhen.amber,
                fontWeight = FontWeight.Medium,
                background = Zhen.amberBg,
            ),
        ) { append("待核实") }
        // Advances past the three-character marker.
        i = hit + 3
    }
}

/**
 * Hide dangling inline markers (an open backtick or emphasis run) during
 * streaming, so half-typed syntax never flashes as raw characters.
 */
private fun sanitizeTail(text: String): String {
    // Odd count of backticks → the last one is an unmatched opener.
    val ticks = text.count { it == '`' }
    // For "run `ls" the count is one, so the text is cut at the backtick and trimmed to "run".
    if (ticks % 2 == 1) {
        val idx = text.lastIndexOf('`')
        return text.substring(0, idx).trimEnd()
    }
    // An emphasis marker right at the end (e.g. "abc **") with no closer yet.
    val trimmed = text.trimEnd()
    // Longer markers are checked first, since a text ending in "***" also ends with "**" and "*".
    val marker = when {
        trimmed.endsWith("***") -> "***"
        trimmed.endsWith("**") -> "**"
        trimmed.endsWith("*") -> "*"
        trimmed.endsWith("_") -> "_"
        else -> return text
    }
    // Splitting on the marker gives an even number of pieces when the marker occurs an odd number
    // of times, which means the last one is an opener. "abc **" gives two pieces and becomes
    // "abc", while "**a**" gives three pieces and is left as is.
    val pieces = trimmed.split(marker).size
    return if (pieces % 2 == 0) trimmed.dropLast(marker.length).trimEnd() else text
}
