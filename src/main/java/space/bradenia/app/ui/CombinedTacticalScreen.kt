/*
 * Builds a Compose screen that polls location, Wi‑Fi scan results, an acoustic sample and lock
 * settings, and turns them into a 0–100 score with reasons. A DisposableEffect feeds barometer
 * readings into state, and a LaunchedEffect loop recomputes every other value about every four
 * seconds. Both effects write to the remembered state variables, and the layout below only reads
 * them. The share button copies the current values as chat text.
 */
package space.bradenia.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import space.bradenia.app.security.AppLockManager
import space.bradenia.app.security.PowerIsolationLock
import space.bradenia.app.util.GridReference
import space.bradenia.app.util.MagneticDeclination

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CombinedTacticalScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Each field holds display text that the polling loop overwrites; "—" stays until a pass
    // writes a value.
    var locLine by remember { mutableStateOf("GPS…") }
    var gridLine by remember { mutableStateOf("—") }
    var pressure by remember { mutableStateOf("—") }
    var rfLine by remember { mutableStateOf("—") }
    var acoustic by remember { mutableStateOf("—") }
    var wifiDetail by remember { mutableStateOf("—") }
    var security by remember { mutableStateOf("—") }
    // The score shows 70 only until the first loop pass finishes, which includes waiting for the
    // acoustic sample; each pass then starts again from 80.
    var score by remember { mutableStateOf(70) }
    var reasons by remember { mutableStateOf<List<String>>(emptyList()) }

    // The Unit key registers the listener once per entry into composition, and onDispose removes
    // it when the screen leaves.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // This is null on devices without a pressure sensor; then nothing is registered and
        // pressure keeps showing "—".
        val baro = sm.getDefaultSensor(Sensor.TYPE_PRESSURE)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // For pressure sensors, values[0] is the reading in hPa, so 1013.25 shows as
                // "1013.2 hPa" or "1013.3 hPa" depending on rounding.
                pressure = "%.1f hPa".format(event.values[0])
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        baro?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        // Unregistering runs even when no sensor was registered.
        onDispose { sm.unregisterListener(listener) }
    }

    LaunchedEffect(Unit) {
        // isActive ends the loop once the screen leaves composition and the effect's coroutine is
        // cancelled.
        while (isActive) {
            var s = 80
            val why = mutableListOf<String>()
            // GPS
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // This falls back to the network provider only when GPS has no cached fix;
                    // both return a cached value rather than requesting a new one.
                    val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (loc != null) {
                        locLine = "%.5f, %.5f (±%dm)".format(loc.latitude, loc.longitude, loc.accuracy.toInt())
                        gridLine = GridReference.fromLatLon(loc.latitude, loc.longitude)
                        val dec = MagneticDeclination.estimateDegrees(loc.latitude, loc.longitude)
                        locLine += " · dec %.1f°".format(dec)
                        why.add("GPS fix OK")
                    } else {
                        locLine = "No fix yet"
                        // Missing fix costs 10 and missing permission costs 15; only one of these
                        // applies per pass.
                        s -= 10
                        why.add("No GPS fix")
                    }
                } else {
                    locLine = "Location permission needed"
                    s -= 15
                    why.add("Location permission missing")
                }
            } catch (e: Exception) {
                // A thrown exception leaves the score untouched and adds no reason.
                locLine = e.message ?: "GPS error"
            }

            try {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // An empty scan gives n = 0 and peak -100, so neither RF deduction applies and
                // wifiDetail becomes "No APs".
                val results = wm.scanResults ?: emptyList()
                val n = results.size
                val peak = results.maxOfOrNull { it.level } ?: -100
                rfLine = "$n Wi‑Fi · peak $peak dBm"
                // The five strongest access points are listed, strongest first.
                val top = results.sortedByDescending { it.level }.take(5)
                wifiDetail = top.joinToString("\n") { "${it.SSID?.ifBlank { "(hidden)" }} ${it.level}dBm" }.ifBlank { "No APs" }
                // Example: 30 networks with a strongest signal of -35 dBm trigger both checks and
                // lower s by 20.
                if (n > 25) { s -= 10; why.add("Dense Wi‑Fi RF") }
                if (peak > -40) { s -= 10; why.add("Very strong nearby AP") }
            } catch (e: Exception) {
                rfLine = "RF scan unavailable"
            }

            // The sample is taken on the IO dispatcher, and the loop waits for it, so one slow
            // sample delays the whole refresh.
            acoustic = withContext(Dispatchers.IO) { acousticSample(context) }

            security = buildString {
                append("App lock: ")
                append(if (AppLockManager.isEnabled(context)) "ON" else "off")
                append(" · Power lock: ")
                append(if (PowerIsolationLock.isEnabled(context)) "ON" else "off")
            }
            // Only the app lock affects the score; the power lock is displayed but not scored.
            if (!AppLockManager.isEnabled(context)) { s -= 10; why.add("App lock off") }

            // With these deductions, s stays between 35 (80-15-10-10-10) and 80, so the clamp does
            // not change it here.
            score = s.coerceIn(0, 100)
            // The list is empty only when the GPS block threw and no RF or lock deduction applied,
            // since every other GPS path adds an entry.
            reasons = if (why.isEmpty()) listOf("Environment looks calm") else why
            // Passes are spaced four seconds after each one ends, so the real period is longer by
            // the time each pass takes.
            delay(4000)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tactical score") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Safety score", style = MaterialTheme.typography.titleMedium)
            Text("$score / 100", style = MaterialTheme.typography.displaySmall)
            // Each reason is shown as its own line, in the order the checks ran.
            reasons.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }

            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Location / compass base", style = MaterialTheme.typography.labelMedium)
                    Text(locLine, style = MaterialTheme.typography.bodySmall)
                    Text("MGRS-style grid: $gridLine", style = MaterialTheme.typography.bodySmall)
                }
            }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Barometer", style = MaterialTheme.typography.labelMedium)
                    Text(pressure, style = MaterialTheme.typography.bodySmall)
                }
            }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("RF environment", style = MaterialTheme.typography.labelMedium)
                    Text(rfLine, style = MaterialTheme.typography.bodySmall)
                    Text(wifiDetail, style = MaterialTheme.typography.labelSmall)
                }
            }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Acoustic probe", style = MaterialTheme.typography.labelMedium)
                    Text(acoustic, style = MaterialTheme.typography.bodySmall)
                }
            }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Security posture", style = MaterialTheme.typography.labelMedium)
                    Text(security, style = MaterialTheme.typography.bodySmall)
                }
            }

            // The click reads whatever the state holds at that moment, so the snapshot matches the
            // last completed pass and the latest barometer reading.
            Button(
                onClick = {
                    val body = buildString {
                        appendLine("Score $score")
                        // The grid line goes in without its label, unlike the on-screen card.
                        appendLine(locLine); appendLine(gridLine); appendLine(pressure)
                        appendLine(rfLine); appendLine(acoustic); append(security)
                    }
                    val text = UtilityChatBridge.encode("combined", "Tactical snapshot", body)
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("bradenia", text))
                    Toast.makeText(context, "Copied for chat", Toast.LENGTH_SHORT).show()
                },
            ) { Text("Share snapshot to chat") }
        }
    }
}
