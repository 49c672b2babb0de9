/*
 * Draws a full-screen vertical gradient overlaid with three translucent, continuously moving
 * sine-wave bands. Two infinite linear phases sweep 0 to 2π and restart, one every 8 s and one
 * every 11 s. The third band reuses the first phase shifted by 1 radian. Each band is a closed
 * path filled from its curve down to the bottom edge.
 */
package space.bradenia.app.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun AnimatedWaveBackground(
  modifier: Modifier = Modifier,
  topColor: Color = Color(0xFF0B1220),
  midColor: Color = Color(0xFF152238),
  waveColor: Color = Color(0xFF5B8DEF).copy(alpha = 0.22f),
) {
  val infinite = rememberInfiniteTransition(label = "waves")
  val phase by infinite.animateFloat(
    initialValue = 0f,
    targetValue = (2f * PI).toFloat(),
    animationSpec = infiniteRepeatable(
      animation = tween(8000, easing = LinearEasing),
      repeatMode = RepeatMode.Restart,
    ),
    label = "phase",
  )
  // The different period keeps this band drifting out of step with the first one.
  val phase2 by infinite.animateFloat(
    initialValue = 0f,
    targetValue = (2f * PI).toFloat(),
    animationSpec = infiniteRepeatable(
      animation = tween(11000, easing = LinearEasing),
      repeatMode = RepeatMode.Restart,
    ),
    label = "phase2",
  )

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(Brush.verticalGradient(listOf(topColor, midColor, topColor))),
    contentAlignment = Alignment.TopStart,
  ) {
    Canvas(modifier = Modifier.fillMaxSize()) {
      val w = size.width
      val h = size.height
      // Base line at 62% of the height with 28 px amplitude and 2.2 cycles across the width, so on
      // an 800 px-tall canvas it swings between 468 and 524.
      drawPath(
        path = wavePath(h, w, 28f, h * 0.62f, phase, freq = 2.2f),
        color = waveColor,
        style = Fill,
      )
      drawPath(
        path = wavePath(h, w, 22f, h * 0.72f, phase2, freq = 1.6f),
        color = waveColor.copy(alpha = 0.15f),
        style = Fill,
      )
      drawPath(
        path = wavePath(h, w, 18f, h * 0.82f, phase + 1f, freq = 2.8f),
        color = Color.White.copy(alpha = 0.06f),
        style = Fill,
      )
    }
  }
}

private fun DrawScope.wavePath(
  h: Float, w: Float, amp: Float, yBase: Float, p: Float, freq: Float,
): Path {
  val path = Path()
  // Starting at the bottom-left corner makes the filled area lie under the curve rather than above
  // it.
  path.moveTo(0f, h)
  path.lineTo(0f, yBase)
  var x = 0f
  val step = 8f
  // Samples every 8 px; when the width is not a multiple of 8, the last sample falls short of w,
  // and the closing line to (w, h) covers the gap.
  while (x <= w) {
    // At x = w/2 with freq 2.2, the angle is 2.2π + p.
    val y = sin(x / w * freq * 2 * PI + p).toFloat() * amp + yBase
    path.lineTo(x, y)
    x += step
  }
  path.lineTo(w, h)
  path.close()
  return path
}
