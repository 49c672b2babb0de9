/*
 * Turns magnetometer readings into a live field-strength meter. A sensor listener registered in a
 * DisposableEffect computes the magnitude of each sample and writes it into remembered Compose
 * state. The screen reads that state to pick a colour, a status line and a gauge fill. The
 * calibrating flag drives a two-phase cycle: while it is true, samples are averaged into the
 * baseline, and once it is false they update the peak and a bounded history. The recalibrate
 * button sets the flag back to true, so the listener starts a new average on its next events.
 */
package space.bradenia.app.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * EMF detector: samples the built-in magnetometer and flags a reading as elevated when it
 * exceeds the calibrated baseline multiplied by the chosen sensitivity. There is no imaging —
 * this is a magnetic-field anomaly meter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmfDetectorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val sensorManager =
        remember { context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    // getDefaultSensor returns null when the device has no magnetic-field sensor, and that null
    // both skips listener registration and selects the no-hardware message below.
    val magSensor = remember { sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }

    val magnitude = remember { mutableStateOf(0f) }      // current µT
    val baseline = remember { mutableStateOf<Float?>(null) } // calibrated µT
    val peak = remember { mutableStateOf(0f) }           // highest reading seen since calibration
    val calibrating = remember { mutableStateOf(true) }
    val history = remember { mutableStateListOf<Float>() } // recent readings
    // Starts at 1.5, one of the slider's stops, so with a 45 µT baseline any reading above 67.5 µT
    // counts as elevated.
    val sensitivity = remember { mutableStateOf(1.5f) }   // elevated = magnitude > baseline * sensitivity

    // Keyed on the remembered sensor, so the listener is registered once when the screen enters
    // composition and unregistered when it leaves.
    DisposableEffect(magSensor) {
        // With no sensor there is nothing to register, but DisposableEffect still requires an
        // onDispose result.
        if (magSensor == null) onDispose { }
        else {
            // Kept outside Compose state, so partial calibration data never triggers
            // recomposition. It is emptied after each completed baseline so that a later
            // recalibration starts from zero.
            val calibSamples = mutableListOf<Float>()

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Destructuring a FloatArray takes its first three entries, the field
                    // components along the device axes in µT.
                    val (x, y, z) = event.values
                    // The magnitude does not depend on orientation: components (30, 0, 40) give 50
                    // µT.
                    val m = sqrt(x * x + y * y + z * z)
                    magnitude.value = m
                    if (calibrating.value) {
                        // Average the first samples after (re)calibration into the baseline.
                        calibSamples.add(m)
                        // Ninety readings are collected before the baseline is set, and until then
                        // the screen stays on the progress indicator.
                        if (calibSamples.size >= 90) {
                            baseline.value = calibSamples.average().toFloat()
                            calibSamples.clear()
                            calibrating.value = false
                        }
                    } else {
                        // Peak is tracked only after calibration. The recalibrate button resets it
                        // to 0, so the first reading after calibration becomes the new peak.
                        if (m > peak.value) peak.value = m
                        history.add(m)
                        // Drops the oldest entry so the list holds at most the 120 most recent
                        // readings.
                        if (history.size > 120) history.removeAt(0)
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            sensorManager.registerListener(listener, magSensor, SensorManager.SENSOR_DELAY_GAME)
            onDispose { sensorManager.unregisterListener(listener) }
        }
    }

    // Uses the raw magnitude rather than the animated one, so the status text reacts immediately.
    // The elvis fallback only satisfies the type, because the null check has already run.
    val anomalous = baseline.value != null && magnitude.value > (baseline.value ?: 0f) * sensitivity.value
    val statusColor = when {
        baseline.value == null -> BradeniaColors.Muted
        anomalous -> BradeniaColors.Danger
        else -> BradeniaColors.Success
    }

    // Smooths the displayed number and the gauge over 150 ms between sensor updates. The gauge
    // colour is computed from this animated value, so it can lag the status text briefly around
    // the threshold.
    val animatedMag by animateFloatAsState(magnitude.value, animationSpec = tween(150), label = "mag")

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { BackNavigationIcon(onBack) }) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UtilityDisclaimerCard("Uses the magnetometer only. Readings stay on this device.")
            Spacer(Modifier.height(12.dp))

            if (magSensor == null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(400.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("This device has no magnetometer — this scan isn't possible in hardware.", textAlign = TextAlign.Center)
                }
                // Ends the Column content early, so none of the meter controls are composed when
                // there is no sensor.
                return@Column
            }

            // Reads state, so when the listener clears the flag after the 90th sample this block
            // recomposes into the meter view.
            if (calibrating.value) {
                Spacer(Modifier.height(24.dp))
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text("Calibrating baseline — hold still, away from metal and outlets…")
                return@Column
            }

            // Headline: live reading.
            Text(
                String.format("%.1f µT", animatedMag),
                color = statusColor,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (anomalous) "Elevated — magnetic anomaly detected nearby" else "Normal — close to room baseline",
                color = statusColor,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))

            // Gauge: live reading on a scale derived from the baseline.
            EmfGauge(
                value = animatedMag,
                baseline = baseline.value ?: 0f,
                sensitivity = sensitivity.value,
                Modifier.size(220.dp)
            )
            Spacer(Modifier.height(16.dp))
            Text(
                String.format("Baseline: %.1f µT   ·   Peak seen: %.1f µT", baseline.value, peak.value),
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Text("Sensitivity", style = MaterialTheme.typography.bodySmall)
            // steps = 5 adds five intermediate stops, giving seven positions 0.3 apart: 1.2, 1.5,
            // 1.8, 2.1, 2.4, 2.7 and 3.0.
            Slider(
                value = sensitivity.value,
                onValueChange = { sensitivity.value = it },
                valueRange = 1.2f..3.0f,
                steps = 5
            )
            Row {
                // Resets only the flag, the peak and the history. The previous baseline stays in
                // place until the listener replaces it after the next 90 samples.
                OutlinedButton(
                    onClick = {
                        calibrating.value = true
                        peak.value = 0f
                        history.clear()
                    }
                ) { Text("Recalibrate baseline") }
            }

            Spacer(Modifier.height(12.dp))
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(14.dp)) {
                    Text("How to use it:", fontWeight = FontWeight.Medium)
                    Text("• Calibrate in the middle of the room, away from walls, metal, and chargers. That's your baseline.", style = MaterialTheme.typography.bodySmall)
                    Text("• A few µT of drift is normal as you move your hand. A sustained reading well above baseline is worth a closer look.", style = MaterialTheme.typography.bodySmall)
                    Text("• Use it near appliances, outlets, cables, or anything hiding electronics to locate a magnetic signal.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text("⚠ This is a magnetic-field meter — it detects electronic signals and metal, it does not see through walls. A high reading points toward something worth inspecting, not proof of what it is.", color = BradeniaColors.Muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Fills a 270° track in proportion to the reading, in the Danger colour when the reading passes
 * baseline times sensitivity and in the Success colour otherwise. A zero baseline keeps it in the
 * Success colour.
 */
@Composable
private fun EmfGauge(value: Float, baseline: Float, sensitivity: Float, modifier: Modifier = Modifier) {
    val sweep = 270f
    // Angles run clockwise from 3 o'clock, so starting at 135° and sweeping 270° centres the 90°
    // gap at the bottom.
    val start = 135f
    val trackColor = BradeniaColors.TealBar
    val fillColor = if (baseline > 0f && value > baseline * sensitivity) BradeniaColors.Danger else BradeniaColors.Success

    Canvas(modifier) {
        // Measured in pixels, not dp. The stroke is centred on the radius, so subtracting the full
        // thickness leaves a margin of half a stroke inside the canvas.
        val thickness = 24f
        val r = (size.minDimension / 2f) - thickness
        val center = Offset(size.width / 2f, size.height / 2f)

        // Map the reading to 0..1 of full scale, where full scale is
        // max(baseline, 10) * (sensitivity + 1.5).
        val maxVal = (maxOf(baseline, 10f) * (sensitivity + 1.5f))
        // With a 45 µT baseline and sensitivity 1.5, full scale is 45 × 3 = 135 µT, so a 67.5 µT
        // reading maps to 0.5, a 135° fill at the elevated threshold. A baseline under 10 is
        // raised to 10 so the scale never shrinks toward zero.
        val frac = (value / maxVal).coerceIn(0f, 1f)

        drawArc(
            color = trackColor.copy(alpha = 0.15f),
            startAngle = start, sweepAngle = sweep, useCenter = false,
            topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
            style = Stroke(width = thickness)
        )
        // Uses the same bounds and start angle as the track so the fill overlays it, and the
        // clamped frac keeps the sweep within 0..270°.
        drawArc(
            color = fillColor,
            startAngle = start, sweepAngle = frac * sweep, useCenter = false,
            topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
            style = Stroke(width = thickness)
        )
    }
}
