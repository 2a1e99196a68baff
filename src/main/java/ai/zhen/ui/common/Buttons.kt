package ai.zhen.ui.common

import ai.zhen.ui.theme.Zhen
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Height, text size and side padding of a pill button. */
enum class ZhenButtonSize(val height: Dp, val fontSize: TextUnit, val padding: Dp) {
    Small(32.dp, 13.sp, 14.dp),
    Medium(42.dp, 14.5.sp, 18.dp),
}

/** 主按钮：墨色实底。 */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    size: ZhenButtonSize = ZhenButtonSize.Medium,
) = ZhenButton(label, onClick, modifier, enabled, false, icon, size, Zhen.ink, Zhen.white, null)

/** 次按钮：白底细边；[loading] 时显示转圈且不可点。 */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    size: ZhenButtonSize = ZhenButtonSize.Medium,
) = ZhenButton(label, onClick, modifier, enabled, loading, null, size, Zhen.white, Zhen.ink, Zhen.line)

/** 危险操作按钮：红字浅红底。 */
@Composable
fun DestructiveButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: ZhenButtonSize = ZhenButtonSize.Small,
) = ZhenButton(label, onClick, modifier, enabled, false, null, size, Zhen.dangerBg, Zhen.danger, null)

/** 文字按钮：无底色。 */
@Composable
fun ZhenTextButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = ZhenButton(label, onClick, modifier, enabled, false, null, ZhenButtonSize.Small, Color.Transparent, Zhen.ink2, null)

@Composable
private fun ZhenButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: ImageVector?,
    size: ZhenButtonSize,
    container: Color,
    content: Color,
    border: Color?,
) {
    Row(
        modifier = modifier
            .height(size.height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(Zhen.pillShape)
            .background(container)
            .then(if (border != null) Modifier.border(1.dp, border, Zhen.pillShape) else Modifier)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = size.padding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = content, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = content)
        Text(label, color = content, fontSize = size.fontSize, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 圆形图标按钮；[size] 为直径（dp）。 */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 40,
    containerColor: Color = Zhen.glassStrong,
    tint: Color = Zhen.ink,
) {
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(Zhen.circleShape)
            .background(containerColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size((size / 2).dp), tint = tint)
    }
}
