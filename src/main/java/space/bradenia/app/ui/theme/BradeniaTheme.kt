/*
 * Wraps composable content in MaterialTheme with one fixed light colour scheme built from
 * BradeniaColors and a rounded shape scale, so every screen inside it reads the same palette and
 * corners.
 */
package space.bradenia.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * lightColorScheme fills every role not listed here with its own defaults; brand, accent, teal bar
 * and danger all carry white text, while the container role reuses the outgoing bubble colour.
 */
private val BradeniaColorScheme: ColorScheme = lightColorScheme(
    primary = BradeniaColors.Brand,
    onPrimary = Color.White,
    primaryContainer = BradeniaColors.BubbleOut,
    onPrimaryContainer = BradeniaColors.TextPrimary,
    secondary = BradeniaColors.Accent,
    onSecondary = Color.White,
    tertiary = BradeniaColors.TealBar,
    onTertiary = Color.White,
    background = BradeniaColors.ChatBg,
    onBackground = BradeniaColors.TextPrimary,
    surface = BradeniaColors.SurfaceCard,
    onSurface = BradeniaColors.TextPrimary,
    surfaceVariant = BradeniaColors.SurfaceSecure,
    onSurfaceVariant = BradeniaColors.Muted,
    error = BradeniaColors.Danger,
    onError = Color.White,
    outline = BradeniaColors.Muted,
)

/**
 * Corner radii double-ish up the size classes, from 8 dp for extraSmall to 32 dp for extraLarge.
 */
private val BradeniaShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

@Composable
fun BradeniaTheme(
    content: @Composable () -> Unit,
) {
    // Typography is not passed, so MaterialTheme keeps its default type scale.
    MaterialTheme(colorScheme = BradeniaColorScheme, shapes = BradeniaShapes, content = content)
}
