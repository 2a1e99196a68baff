package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** 玻璃面：按 [shape] 裁切，填充 [color]，再描一圈细边。 */
fun Modifier.zhenGlass(shape: Shape = Zhen.cardShape, color: Color = Zhen.glassStrong): Modifier =
    this.clip(shape).background(color, shape).border(1.dp, Zhen.glassHairline, shape)

/** 顶栏：玻璃底、避开状态栏，内容横排居中对齐，底部一条细线。 */
@Composable
fun GlassTopBar(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Column(modifier.fillMaxWidth().background(Zhen.glassBar).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(Zhen.glassHairline))
    }
}

/** 细分隔线；[inset] 为左侧缩进（dp）。 */
@Composable
fun HairlineDivider(inset: Int = 0, modifier: Modifier = Modifier) {
    Box(modifier.padding(start = inset.dp).fillMaxWidth().height(0.5.dp).background(Zhen.line))
}
