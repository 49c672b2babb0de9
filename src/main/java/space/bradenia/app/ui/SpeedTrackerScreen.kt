/*
 * Shows a live speedometer that reads speed from the platform location service and draws it as an
 * animated arc gauge with a numeric readout. Five remembered state values drive the whole screen.
 * The start button sets tracking to true, either right away or after a permission request. That
 * key change makes the disposable effect register one listener with the enabled providers. The
 * listener writes the raw metres-per-second speed, and each recomposition converts that speed to
 * the chosen unit, gauge fraction and share text. Stopping or leaving the screen runs the effect's
 * dispose step, which unregisters the listener.
 */
package space.bradenia.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * All state uses remember rather than rememberSaveable, so speed, unit, tracking and error reset
 * whenever this composition is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedTrackerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var speedMps by remember { mutableFloatStateOf(0f) }
    var unit by remember { mutableStateOf(SpeedUnit.KMH) }
    var tracking by remember { mutableStateOf(false) }
    var hasFix by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Tracking starts if either location permission is granted. For example, with fine denied and
    // coarse granted, any() is true, so updates run at coarse accuracy.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.any { it }) {
            tracking = true
        } else {
            error = "Location permission is required for speed tracking"
        }
    }

    // Keyed on tracking, so every flip disposes the previous run first. When tracking turns false,
    // the earlier onDispose has already removed the listener, so an empty dispose is enough here.
    DisposableEffect(tracking) {
        if (!tracking) return@DisposableEffect onDispose { }

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Any location marks a fix, but speed only changes when the fix carries one. A fix without
        // speed leaves the previous value on the gauge.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                hasFix = true
                if (location.hasSpeed()) speedMps = location.speed
            }
        }

        try {
            val hasGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val hasNet = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // With no provider enabled, tracking stays true, so the status reads "Waiting for
            // GPS…" and the stop button remains available.
            if (!hasGps && !hasNet) {
                error = "Turn on location / GPS"
            } else {
                if (hasGps) {
                    // Both providers share one listener, so whichever reports last sets speedMps.
                    // GPS asks for updates every 500 ms or 0.5 m, and network every 1000 ms or 1
                    // m.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0.5f, listener)
                }
                if (hasNet) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1f, listener)
                }
            }
        } catch (_: SecurityException) {
            // Setting tracking to false inside the effect makes it rerun with the idle branch
            // after this run's dispose step.
            error = "Location permission denied"
            tracking = false
        }

        // Without this removal, updates would keep arriving after stop or after the screen leaves
        // composition.
        onDispose {
            lm.removeUpdates(listener)
        }
    }

    // Conversion from metres per second to the selected unit
    val display = when (unit) {
        SpeedUnit.KMH -> speedMps * 3.6f
        SpeedUnit.MPH -> speedMps * 2.23694f
        SpeedUnit.KNOTS -> speedMps * 1.94384f
    }
    val label = when (unit) {
        SpeedUnit.KMH -> "km/h"
        SpeedUnit.MPH -> "mph"
        SpeedUnit.KNOTS -> "kn"
    }
    // Full-scale value of the gauge arc in the selected unit
    val maxForGauge = when (unit) {
        SpeedUnit.KMH -> 180f
        SpeedUnit.MPH -> 120f
        SpeedUnit.KNOTS -> 100f
    }
    // For example, 25 m/s in km/h is 90 / 180 = 0.5. Any speed above full scale pins the arc at 1,
    // and negatives clamp to 0.
    val fraction = (display / maxForGauge).coerceIn(0f, 1f)
    // Each new fraction starts a 400 ms tween from the current animated value, so the arc glides
    // between location updates.
    val animated by animateFloatAsState(
        targetValue = fraction,
        animationSpec = tween(400),
        label = "speed",
    )

    // Uses display and label as captured in the latest recomposition. String.format without a
    // locale uses the default locale, so the decimal separator varies by device.
    fun shareText() {
        val text = "Bradenia Speed: %.1f %s".format(display, label)
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                "Send speed",
            ),
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Speed") },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    TextActionButton("COPY") {
                        // Builds the same text as shareText and puts it on the clipboard as plain
                        // text.
                        val text = "Bradenia Speed: %.1f %s".format(display, label)
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("speed", text))
                    }
                    TextActionButton("SEND") {
                        shareText()
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(220.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Gauge: full background track, then the filled part for the current speed
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val stroke = 18.dp.toPx()
                    // Angles run clockwise from three o'clock. Starting at 135° and sweeping 270°
                    // leaves a 90° gap centred at the bottom.
                    drawArc(
                        color = Color(0xFFE8E4DA),
                        startAngle = 135f,
                        sweepAngle = 270f,
                        useCenter = false,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                    // With animated = 0.5, the sweep is 135°, ending at 270°, which is straight
                    // up.
                    drawArc(
                        color = Color(0xFF2D6A4F),
                        startAngle = 135f,
                        sweepAngle = 270f * animated,
                        useCenter = false,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "%.1f".format(display),
                        style = MaterialTheme.typography.displayLarge,
                    )
                    Text(
                        text = label,
                        style = MaterialTheme.typography.titleMedium,
                        color = BradeniaColors.Muted,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // The not-tracking state takes precedence. A fix only shows as locked after at least
            // one location has arrived since the last start.
            Text(
                text = when {
                    !tracking -> "Not tracking"
                    hasFix -> "GPS locked"
                    else -> "Waiting for GPS…"
                },
                style = MaterialTheme.typography.bodySmall,
                color = BradeniaColors.Muted,
            )
            // The error stays visible until the start button clears it. Stopping does not clear
            // it.
            error?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips change only the display unit. Switching resets nothing and requests no
                // new location.
                FilterChip(
                    selected = unit == SpeedUnit.KMH,
                    onClick = { unit = SpeedUnit.KMH },
                    label = { Text("km/h") },
                )
                FilterChip(
                    selected = unit == SpeedUnit.MPH,
                    onClick = { unit = SpeedUnit.MPH },
                    label = { Text("mph") },
                )
                FilterChip(
                    selected = unit == SpeedUnit.KNOTS,
                    onClick = { unit = SpeedUnit.KNOTS },
                    label = { Text("kn") },
                )
            }

            Spacer(Modifier.height(20.dp))
            // Only fine permission is checked here. If the user granted only coarse, every tap
            // launches the permission request again, and tracking starts through its callback.
            if (!tracking) {
                Button(
                    onClick = {
                        error = null
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            tracking = true
                        } else {
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("START TRACKING")
                }
            } else {
                // Stopping zeroes speed and fix, so the arc animates back to empty and the status
                // returns to not tracking.
                OutlinedButton(
                    onClick = {
                        tracking = false
                        speedMps = 0f
                        hasFix = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("STOP TRACKING")
                }
            }

            Spacer(Modifier.height(12.dp))
            // Does the same as the top bar's SEND action.
            Button(
                onClick = { shareText() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("SEND SPEED")
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = "Uses GPS speed (most accurate). Works outdoors; indoor GPS may be weak. Accelerometer-only speed is not reliable for road use.",
                style = MaterialTheme.typography.bodySmall,
                color = BradeniaColors.Muted,
            )
        }
    }
}

/** A text button for the top bar's actions. */
@Composable
private fun TextActionButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}
