/*
 * Shows live air pressure from the device barometer and turns it into an estimated altitude
 * against a sea-level reference the user sets with a slider. A pressure listener writes each
 * reading into Compose state. Every recomposition then derives metres and feet from that reading
 * and the slider value, so moving the slider or getting a new reading updates all shown values.
 * The same derived values feed a plain-text share intent, opened from either the top-bar action or
 * the bottom button.
 */
package space.bradenia.app.ui

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.pow

import space.bradenia.app.ui.theme.BradeniaColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarometerAltitudeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the first sensor event arrives, and the pressure, altitude and share text
    // all fall back to placeholders while it is null.
    var pressureHpa by remember { mutableStateOf<Float?>(null) }
    // Starts at the standard atmosphere (1013.25 hPa), which lies inside the slider's 980 to 1040
    // range, so the slider opens at a valid position.
    var seaLevelHpa by remember { mutableFloatStateOf(SensorManager.PRESSURE_STANDARD_ATMOSPHERE) }
    // Starts true, so the sensor layout shows until the effect finds no barometer and flips this
    // to false.
    var available by remember { mutableStateOf(true) }

    // Keyed on Unit, so the sensor is looked up and registered once when the screen enters
    // composition, and released when it leaves.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE)
        if (sensor == null) {
            available = false
            // The effect must return a dispose handler on both branches, so the no-sensor path
            // returns an empty one.
            onDispose { }
        } else {
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // For a pressure sensor, values[0] is the air pressure in hPa, which is the
                    // unit the altitude formula and the labels assume.
                    pressureHpa = event.values[0]
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            // The UI delay rate is enough for an on-screen readout. The listener is removed in
            // onDispose, so it does not outlive the screen.
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            onDispose { sm.unregisterListener(listener) }
        }
    }

    // Barometric altitude relative to the chosen sea-level pressure
    val altitudeM =
        pressureHpa?.let { p ->
            44330.0 * (1.0 - (p / seaLevelHpa).toDouble().pow(0.1903))
        }
    // Worked example: 900 hPa against 1013.25 gives a ratio of about 0.888, so altitude is 44330 ×
    // (1 − 0.888^0.1903), about 989 m, and this converts that to about 3244 ft.
    val altitudeFt = altitudeM?.let { it * 3.28084 }

    // Declared inside the composable, so each call reads the state as of the latest recomposition
    // rather than values fixed when the screen opened.
    fun shareText() {
        // Copied into locals so the null checks below smart-cast them to non-null.
        val p = pressureHpa
        val m = altitudeM
        val text =
            if (p != null && m != null) {
                String.format(
                    "Bradenia Barometer\nPressure: %.2f hPa\nAltitude: %.1f m (%.0f ft)\nSea-level ref: %.2f hPa",
                    p,
                    m,
                    altitudeFt ?: 0.0,
                    seaLevelHpa,
                )
            } else {
                "Bradenia Barometer: no reading yet"
            }
        val send =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
        // Wrapping the intent in a chooser lets the user pick the target app each time instead of
        // a remembered default.
        context.startActivity(Intent.createChooser(send, "Send reading"))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Barometer / Altitude") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Back") }
                },
                actions = {
                    TextButton(onClick = { shareText() }) { Text("Send text") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When no barometer exists, only the explanation is shown, with no readings, slider or
            // share button.
            if (!available) {
                Text(
                    "No pressure sensor on this device.",
                    color = MaterialTheme.colorScheme.error,
                )
                Text(
                    "This tool needs a barometer (most mid/high-end phones have one).",
                    color = BradeniaColors.Muted,
                )
            } else {
                Text(
                    "Atmospheric pressure",
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = pressureHpa?.let { String.format("%.2f hPa", it) } ?: "…",
                    style = MaterialTheme.typography.displaySmall,
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    "Estimated altitude",
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = altitudeM?.let { String.format("%.1f m", it) } ?: "…",
                    style = MaterialTheme.typography.displayMedium,
                )
                // Uses an empty string rather than the ellipsis, so only one placeholder shows
                // under the altitude heading.
                Text(
                    text = altitudeFt?.let { String.format("%.0f ft", it) } ?: "",
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(28.dp))
                Text(
                    "Sea-level pressure reference (hPa)",
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each drag writes seaLevelHpa, which recomposes the screen and recomputes
                // altitude from the current reading without a new sensor event.
                Slider(
                    value = seaLevelHpa,
                    onValueChange = { seaLevelHpa = it },
                    valueRange = 980f..1040f,
                )
                Text(
                    String.format("%.2f hPa", seaLevelHpa),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Works offline. Calibrate sea-level using local weather pressure for better accuracy.",
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(20.dp))
                // Calls the same shareText as the top-bar action, so both produce identical text.
                Button(
                    onClick = { shareText() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Share reading") }
            }
        }
    }
}
