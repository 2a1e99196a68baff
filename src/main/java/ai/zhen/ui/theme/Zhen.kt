/*
 * Holds the app's visual tokens and feeds a subset of them into Material 3. The fonts map to
 * platform generic families (sans, mono, serif), so no font files are bundled. The Zhen object
 * groups the palette into ink shades, surfaces, translucent glass, and accent and status colours,
 * plus shapes and the hero font. ZhenTheme maps only some of these tokens onto a light colour
 * scheme. Tokens that are not mapped, such as amberBg, success, green and the glass colours, must
 * be read from Zhen directly by the screens.
 */
package ai.zhen.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Sans-serif body face. */
val Inter: FontFamily = FontFamily.SansSerif

/** Monospaced face for figures and counts. */
val JetBrainsMono: FontFamily = FontFamily.Monospace

/** Serif face for Chinese headings and labels. */
val SerifCN: FontFamily = FontFamily.Serif

/** Design tokens: a calm light palette (ink on paper, one seal accent), shapes and fonts. */
object Zhen {
    // Ink, darkest to lightest.
    val ink = Color(0xFF1C1B19)
    val ink2 = Color(0xFF3E3B36)
    val ink3 = Color(0xFF6B675F)
    val ink4 = Color(0xFF8F8A81)
    /**
     * place is lighter than ink4 and continues the darkest-to-lightest run of ink shades.
     */
    val place = Color(0xFFA6A198)

    // Surfaces.
    val paper = Color(0xFFFAF8F4)
    /**
     * grouped becomes the scheme's surfaceVariant and line becomes its outline in ZhenTheme. The
     * other surface tokens are not mapped into the scheme.
     */
    val grouped = Color(0xFFF3F1EC)
    val pill = Color(0xFFEFECE6)
    val pill2 = Color(0xFFF5F3EE)
    val line = Color(0xFFDEDAD2)
    val line2 = Color(0xFFEAE7E1)
    val white = Color(0xFFFFFFFF)
    val black = Color(0xFF151412)

    // Glass: translucent white over paper.
    val glassStrong = Color(0xE6FFFFFF)
    /**
     * The first byte of each ARGB value is its alpha: 0xE6 is about 90% opaque, 0xB8 about 72%,
     * 0xF2 about 95%, and 0x14 a roughly 8% black for the hairline.
     */
    val glassBar = Color(0xB8FFFFFF)
    val glassBarSolid = Color(0xF2FAF8F4)
    val glassHairline = Color(0x14000000)

    // Accent and status.
    val seal = Color(0xFFB0412E)
    val amber = Color(0xFF9A6200)
    val amberBg = Color(0xFFFFF3D9)
    val danger = Color(0xFFC62828)
    val dangerBg = Color(0xFFFDECEA)
    val success = Color(0xFF2E7D4F)
    val green = Color(0xFF3A8A5C)

    // Shapes.
    val cardShape: Shape = RoundedCornerShape(16.dp)
    /**
     * The Int overload takes a percentage, so each corner is half the shorter side, which gives
     * fully rounded pill ends at any height.
     */
    val pillShape: Shape = RoundedCornerShape(50)
    val circleShape: Shape = CircleShape

    // Fonts.
    val hero: FontFamily = SerifCN
}

/** Wraps [content] in a MaterialTheme whose colours come from [Zhen]. */
@Composable
fun ZhenTheme(content: @Composable () -> Unit) {
    // Roles not named here keep lightColorScheme's defaults. Material components that use such
    // roles will not pick up the Zhen palette.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Zhen.ink, onPrimary = Zhen.white,
            secondary = Zhen.seal, onSecondary = Zhen.white,
            tertiary = Zhen.amber, onTertiary = Zhen.white,
            background = Zhen.paper, onBackground = Zhen.ink,
            surface = Zhen.paper, onSurface = Zhen.ink,
            surfaceVariant = Zhen.grouped, onSurfaceVariant = Zhen.ink3,
            outline = Zhen.line, outlineVariant = Zhen.line2,
            error = Zhen.danger, onError = Zhen.white, errorContainer = Zhen.dangerBg, onErrorContainer = Zhen.danger,
        ),
        content = content,
    )
}
