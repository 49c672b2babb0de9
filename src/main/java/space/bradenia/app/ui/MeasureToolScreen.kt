package space.bradenia.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import space.bradenia.app.ui.theme.BradeniaColors

/** Straight-line distance and bearing from a marked GPS point to where the phone is now. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasureToolScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    var here by remember { mutableStateOf<Location?>(null) }
    var start by remember { mutableStateOf<Location?>(null) }
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }

    DisposableEffect(granted) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { here = it }
        if (granted) listenForFixes(lm, listener)
        onDispose { lm.removeUpdates(listener) }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Measure") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            UtilityDisclaimerCard("Uses the phone's GPS only; accuracy follows the fix (often ±5–20 m).")
            if (!granted) {
                Button(onClick = { askPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION) }) { Text("Allow location") }
                return@Column
            }
            val now = here
            val from = start
            Text(if (now == null) "Waiting for a GPS fix…" else "Fix ±%d m".format(now.accuracy.toInt()), color = BradeniaColors.Muted)
            Button(onClick = { start = now }, enabled = now != null, modifier = Modifier.fillMaxWidth()) {
                Text(if (from == null) "Mark start here" else "Mark new start here")
            }
            if (from != null && now != null) {
                val result = FloatArray(2)
                Location.distanceBetween(from.latitude, from.longitude, now.latitude, now.longitude, result)
                val meters = result[0]
                Text(
                    if (meters >= 1000f) "%.2f km".format(meters / 1000f) else "%.0f m".format(meters),
                    style = MaterialTheme.typography.displaySmall,
                )
                Text("Bearing %.0f°".format(((result[1] % 360f) + 360f) % 360f))
            }
        }
    }
}

@SuppressLint("MissingPermission")
private fun listenForFixes(lm: LocationManager, listener: LocationListener) {
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        if (!lm.isProviderEnabled(provider)) continue
        lm.getLastKnownLocation(provider)?.let { listener.onLocationChanged(it) }
        lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
    }
}
