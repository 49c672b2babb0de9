/*
 * Shows a compass that turns phone orientation sensor readings into a heading in degrees, smooths
 * the heading with an animation, and draws a dial that rotates under a fixed needle. CompassScreen
 * uses the rotation-vector sensor when one exists, and otherwise registers the magnetometer and
 * accelerometer. A listener writes the normalized azimuth into rawHeading state. An effect keyed
 * on that state animates headingAnim along the shorter arc, and each recomposition derives the
 * magnetic and true headings from the animated value. CompassDial paints ticks and labels rotated
 * by the true heading, cardinalLabel names one of 16 directions, and toArgbCompat converts Compose
 * colors for the platform Paint that draws text.
 */
package space.bradenia.app.ui

import android.content.Context
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import space.bradenia.app.ui.theme.BradeniaColors
import space.bradenia.app.util.MagneticDeclination

/**
 * Offline compass. Works with zero network or GPS: it reads the phone's rotation-vector
 * sensor, or the magnetometer together with the accelerometer, in real time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompassScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so the service lookup and the sensor lookups below run once and are kept across
    // recompositions.
    val sensorManager = remember {
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    // getDefaultSensor returns null when the hardware is absent, and these null checks choose
    // between the rotation-vector path and the two-sensor fallback.
    val rotationSensor = remember { sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }
    val magSensor = remember { sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }
    val accelSensor = remember { sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }

    // Capability check — not every Android phone ships a magnetometer.
    val hasSensors = rotationSensor != null || (magSensor != null && accelSensor != null)

    // The animated value is unbounded and can pass 360 or drop below 0 as the needle crosses
    // north, so it is normalized before display.
    val headingAnim = remember { Animatable(0f) } // stored as angle to support wrap-around
    // The latest sensor azimuth, kept in [0, 360). Each write restarts the LaunchedEffect below.
    var rawHeading by remember { mutableStateOf(0f) }
    var accuracy by remember { mutableStateOf("Calibrating…") }

    // Keyed on Unit, so the listener is registered once when the screen enters composition and is
    // removed by onDispose when it leaves.
    DisposableEffect(Unit) {
        // The buffers live inside the effect and are shared across callbacks. The two flags stop a
        // rotation matrix from being built from a zero-filled array before both sensors have
        // reported.
        val gravity = FloatArray(3)
        val geomagnetic = FloatArray(3)
        var haveGravity = false
        var haveGeomagnetic = false
        val rotMatrix = FloatArray(9)
        val orientation = FloatArray(3)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (rotationSensor != null && event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                    SensorManager.getRotationMatrixFromVector(rotMatrix, event.values)
                    SensorManager.getOrientation(rotMatrix, orientation)
                    // orientation[0] is rotation around Z: azimuth in radians.
                    publishHeading(Math.toDegrees(orientation[0].toDouble()).toFloat())
                } else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, gravity, 0, 3)
                    haveGravity = true
                } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3)
                    haveGeomagnetic = true
                }
                // Runs after every event, so a tick from either fallback sensor recomputes with
                // the other sensor's cached values. In rotation-vector mode only that sensor is
                // registered, so the flags stay false and this block never runs.
                if (haveGravity && haveGeomagnetic) {
                    // getRotationMatrix returns false when the inputs cannot give a matrix, for
                    // example in free fall. In that case nothing is published and the previous
                    // heading stays.
                    if (SensorManager.getRotationMatrix(rotMatrix, null, gravity, geomagnetic)) {
                        SensorManager.getOrientation(rotMatrix, orientation)
                        publishHeading(Math.toDegrees(orientation[0].toDouble()).toFloat())
                    }
                }
            }

            // This is called for each registered sensor, so in fallback mode the sensor that
            // reported last sets the text. The else branch covers SENSOR_STATUS_UNRELIABLE and any
            // other code.
            override fun onAccuracyChanged(sensor: Sensor, newAccuracy: Int) {
                accuracy = when (newAccuracy) {
                    SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "Calibrated"
                    SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "Calibrating…"
                    SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "Calibrating…"
                    else -> "Low reliability — move the phone in a figure-8"
                }
            }

            private fun publishHeading(headingDeg: Float) {
                // The azimuth arrives in roughly [-180, 180] degrees, and the double modulo maps
                // it into [0, 360). For example, -30 % 360 = -30, plus 360 gives 330, and 330 %
                // 360 stays 330.
                rawHeading = ((headingDeg % 360f) + 360f) % 360f
            }
        }

        // Exactly one sensor is registered when the rotation vector exists. Otherwise each
        // fallback sensor that is present is registered at the game-rate delay.
        if (rotationSensor != null) {
            sensorManager.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_GAME)
        } else {
            if (magSensor != null) sensorManager.registerListener(listener, magSensor, SensorManager.SENSOR_DELAY_GAME)
            if (accelSensor != null) sensorManager.registerListener(listener, accelSensor, SensorManager.SENSOR_DELAY_GAME)
        }

        onDispose { sensorManager.unregisterListener(listener) }
    }

    // Smooth the needle animation instead of jump-cutting on every sensor tick.
    val scope = rememberCoroutineScope()
    // A new reading cancels this block. The animation, however, runs in the remembered scope, and
    // each new animateTo on the same Animatable cancels the one still running.
    LaunchedEffect(rawHeading) {
        // current can lie outside [0, 360) after earlier wraps, and % keeps its sign, so delta can
        // start anywhere between -360 and 720 before the loops fold it. Example: current 350 and
        // target 10 give delta -340, which becomes 20, so the needle turns 20 degrees to 370
        // instead of 340 degrees back.
        val current = headingAnim.value
        val target = rawHeading
        // Shortest-path angular interpolation around 0/360 wrap.
        var delta = target - (current % 360f)
        // The stored angle may have drifted past ±180, so the delta is folded until it is in range.
        while (delta > 180f) delta -= 360f
        while (delta < -180f) delta += 360f
        scope.launch {
            headingAnim.animateTo(current + delta)
        }
    }

    // Folds the unbounded animated angle for display, so 370 becomes 10 and -15 becomes 345.
    val displayHeading = ((headingAnim.value % 360f) + 360f) % 360f
    // Rounding 359.6 gives 360, and the % 360 turns that into 0.
    val displayMag = displayHeading.roundToInt() % 360

    Scaffold(topBar = { TopAppBar(title = {}, navigationIcon = { BackNavigationIcon(onBack) }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When neither sensor path exists, only the message shows, and return@Scaffold leaves
            // the content lambda before any compass UI is built.
            if (!hasSensors) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "This device has no magnetometer — a compass isn't possible in hardware.",
                        modifier = Modifier.padding(24.dp),
                        textAlign = TextAlign.Center,
                    )
                }
                return@Scaffold
            }

            // Magnetic north is what the sensor reads directly; true-north bearings apply
            // the local magnetic declination, estimated here for a fixed location.
            val declinationDeg = MagneticDeclination.estimateDegrees(latDeg = 28.6, lonDeg = 77.2)
            // The declination comes from fixed coordinates, whatever the device's real position.
            // This true heading drives both the large readout and the dial.
            val trueHeadingDeg = MagneticDeclination.trueHeading(displayHeading, declinationDeg)
            // The % 360 turns a rounded 360 into 0.
            val displayTrue = trueHeadingDeg.roundToInt() % 360

            Spacer(Modifier.height(8.dp))
            Text("$displayTrue° true", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.displayMedium)
            Text(
                "${cardinalLabel(displayTrue)} · mag $displayMag° · dec ${"%.1f".format(declinationDeg)}°",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                accuracy,
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))

            // weight(1f) gives the dial the vertical space left over after the texts above and the
            // footer below.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The dial gets the true heading, so its N mark points to true north rather than
                // magnetic north.
                CompassDial(headingDeg = trueHeadingDeg, modifier = Modifier.fillMaxWidth(0.9f).aspectRatio(1f))
            }

            Text(
                "Fully offline — no GPS or internet needed for direction, just the phone's magnetic sensor.",
                modifier = Modifier.padding(16.dp),
                color = BradeniaColors.Muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Splits the circle into 16 sectors of 22.5 degrees, each centred on its name. Adding 11.25 shifts
 * the boundaries so that 11 maps to N (22.25 / 22.5 = 0.99 → 0), 12 maps to NNE (1.02 → 1), and
 * 349 maps to N (16.01 → 16, and % 16 gives 0).
 */
private fun cardinalLabel(deg: Int): String {
    val dirs = listOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    val idx = (((deg + 11.25) / 22.5).toInt()) % 16
    return dirs[idx]
}

@Composable
private fun CompassDial(headingDeg: Float, modifier: Modifier = Modifier) {
    val tickColor = BradeniaColors.TealBar
    val needleColor = BradeniaColors.Danger
    val labelColor = BradeniaColors.TextPrimary
    Canvas(modifier = modifier) {
        // The radius is 88% of half the smaller side, which leaves a margin for the rim stroke and
        // the outermost ticks.
        val radius = size.minDimension / 2f * 0.88f
        val center = Offset(size.width / 2f, size.height / 2f)

        // Background dial.
        drawCircle(color = tickColor.copy(alpha = 0.08f), radius = radius, center = center)
        drawCircle(color = tickColor, radius = radius, center = center, style = Stroke(width = 4f))

        // Rotate the whole dial opposite to the heading so the labels stay aligned
        // with the real directions.
        withTransform({ rotate(-headingDeg, center) }) {
            // Draws 36 ticks 10 degrees apart. Multiples of 90 are cardinal, with the longest,
            // widest and needle-colored ticks, and multiples of 30 are major, with labels.
            for (deg in 0 until 360 step 10) {
                val isCardinal = deg % 90 == 0
                val isMajor = deg % 30 == 0
                val tickLength = when {
                    isCardinal -> 26f
                    isMajor -> 18f
                    else -> 10f
                }
                // Canvas angle 0 points along +x and y grows downward, so subtracting 90 puts 0 at
                // the top and 90 (east) on the right.
                val angleRad = Math.toRadians((deg - 90).toDouble()) // 0deg = up/N
                val x1 = center.x + (radius * cos(angleRad)).toFloat()
                val y1 = center.y + (radius * sin(angleRad)).toFloat()
                val x2 = center.x + ((radius - tickLength) * cos(angleRad)).toFloat()
                val y2 = center.y + ((radius - tickLength) * sin(angleRad)).toFloat()
                drawLine(
                    color = if (isCardinal) needleColor else tickColor,
                    start = Offset(x1, y1),
                    end = Offset(x2, y2),
                    strokeWidth = if (isCardinal) 6f else if (isMajor) 4f else 2f,
                )
                if (isMajor) {
                    // Labels sit 46 px inside the rim, clear of the longest 26 px cardinal ticks.
                    val labelRadius = radius - 46f
                    val lx = center.x + (labelRadius * cos(angleRad)).toFloat()
                    val ly = center.y + (labelRadius * sin(angleRad)).toFloat()
                    val text = when (deg) {
                        0 -> "N"; 90 -> "E"; 180 -> "S"; 270 -> "W"
                        else -> "$deg"
                    }
                    // Text is drawn through the native canvas inside the rotation transform, so
                    // the labels turn with the dial. The extra 12 px lowers the baseline so the
                    // text sits roughly centred on its point. A new Paint is built for each label
                    // on every draw.
                    drawContext.canvas.nativeCanvas.drawText(
                        text,
                        lx,
                        ly + 12f,
                        Paint().apply {
                            // The platform Paint takes an ARGB int, hence the conversion. Only N
                            // uses the needle color.
                            color = if (deg == 0) needleColor.toArgbCompat() else labelColor.toArgbCompat()
                            textAlign = Paint.Align.CENTER
                            textSize = if (isCardinal) 40f else 26f
                            isAntiAlias = true
                            isFakeBoldText = isCardinal
                        }
                    )
                }
            }
        }

        // Fixed needle pointing up (the current heading), drawn over the rotating dial.
        val needleLen = radius * 0.75f
        // Drawn after and outside the transform, so the needle stays pointing up and marks the
        // current heading against the rotated dial.
        drawLine(
            color = needleColor,
            start = Offset(center.x, center.y),
            end = Offset(center.x, center.y - needleLen),
            strokeWidth = 8f,
        )
        drawCircle(color = tickColor, radius = 10f, center = center)
    }
}

/**
 * Scales each 0..1 channel to 0..255 and truncates, so 0.5 becomes 127.
 */
private fun Color.toArgbCompat(): Int = android.graphics.Color.argb(
    (alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt()
)
