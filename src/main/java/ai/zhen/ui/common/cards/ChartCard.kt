/*
 * Draws a tool card's numeric series as a line chart or a grouped bar chart on a Canvas. The
 * parsed labels set the number of slots along the x axis. Every series is scaled against one
 * shared range that always includes zero. The label row and the legend below reuse the slot widths
 * and colour order, so they line up with the drawing. Data that cannot be parsed falls back to the
 * generic card.
 */
package ai.zhen.ui.common.cards

import ai.zhen.domain.model.ToolCard
import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/** 图表卡：kind 为 "line" 画折线，其余画分组柱状图；下方为横轴标签与图例。 */
@Composable
fun ChartCard(card: ToolCard, modifier: Modifier = Modifier) {
    val d = parseChart(card.data) ?: return GenericToolCard(card, "", modifier)
    val line = d.kind == "line"
    val colors = listOf(Zhen.seal, Zhen.amber, Zhen.success, Zhen.ink3, Zhen.danger)
    val all = d.series.flatMap { it.values }
    // Forcing zero into the range keeps the baseline on the canvas. For example, values 2, 5 and
    // -1 give lo -1, hi 5 and span 6, so y(0) sits at 5/6 of the height. With no values, or with
    // only zeros, the span would be 0, so it falls back to 1.
    val lo = minOf(0.0, all.minOrNull() ?: 0.0)
    val hi = maxOf(0.0, all.maxOrNull() ?: 0.0)
    val span = (hi - lo).takeIf { it > 0 } ?: 1.0
    val n = d.labels.size
    val axis = Zhen.line
    CardFrame(modifier) {
        CardHeader(
            if (line) Icons.AutoMirrored.Filled.ShowChart else Icons.Filled.BarChart,
            card.title.orEmpty().ifBlank { "图表" },
            "最大 %s · 最小 %s".format(fmt(all.maxOrNull()), fmt(all.minOrNull())),
        )
        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            // Each label gets an equal slot. Points sit at the slot centres, slot*(i+0.5), and
            // take(n) drops any values beyond the label count.
            val slot = size.width / n
            // Maps a value to canvas pixels with lo at the bottom and hi at the top, because
            // canvas y grows downward.
            fun y(v: Double) = (size.height * (1 - (v - lo) / span)).toFloat()
            drawLine(axis, Offset(0f, y(0.0)), Offset(size.width, y(0.0)), 1.dp.toPx())
            d.series.forEachIndexed { si, s ->
                val c = colors[si % colors.size]
                if (line) {
                    val path = Path()
                    s.values.take(n).forEachIndexed { i, v ->
                        val p = Offset(slot * (i + 0.5f), y(v))
                        // The first point starts the path, so a series with only one value shows
                        // just its dot.
                        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                        drawCircle(c, 3.dp.toPx(), p)
                    }
                    drawPath(path, c, style = Stroke(2.dp.toPx()))
                } else {
                    // All series share 70% of each slot, starting 15% in, and each bar fills 90%
                    // of its share to leave a gap. With a slot of 100 and two series, bw is 35, so
                    // the second series' bar in slot 0 starts at x 50 and is 31.5 wide.
                    val bw = slot * 0.7f / d.series.size
                    s.values.take(n).forEachIndexed { i, v ->
                        val top = minOf(y(v), y(0.0))
                        drawRect(c, Offset(slot * (i + 0.15f) + bw * si, top), Size(bw * 0.9f, abs(y(v) - y(0.0))))
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            d.labels.forEach {
                // Giving each label a weight of 1 makes it as wide as a canvas slot, so every
                // label is centred under its point or bar.
                Text(it, Modifier.weight(1f), color = Zhen.ink3, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The legend is shown only when at least one series has a name.
        if (d.series.any { it.name.isNotBlank() }) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                d.series.forEachIndexed { si, s ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(colors[si % colors.size]))
                        Text(s.name, color = Zhen.ink2, fontSize = 11.5.sp)
                    }
                }
            }
        }
    }
}

/** 数值显示：整数不带小数，否则保留两位。 */
private fun fmt(v: Double?): String = when {
    v == null -> "-"
    // Whole numbers below 1e15 in magnitude print without decimals, so 3.0 prints as "3". Other
    // values print with two decimals, so 2.5 prints as "2.50". A null, which comes from an empty
    // series list, prints as "-".
    v == Math.floor(v) && abs(v) < 1e15 -> v.toLong().toString()
    else -> "%.2f".format(v)
}
