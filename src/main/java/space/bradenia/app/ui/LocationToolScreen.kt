/*
 * Shows where the device is without any network lookup. It asks for fine location permission,
 * listens to the GPS and network providers, and renders the latest fix with values derived through
 * GridReference, MagneticDeclination and OfflineGazetteer. Two states, granted and location, drive
 * the whole screen. A permission result changes granted, which restarts the DisposableEffect that
 * seeds a last-known fix and registers the listener, and disposing that effect removes the
 * listener.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import space.bradenia.app.util.GridReference
import space.bradenia.app.util.MagneticDeclination
import space.bradenia.app.utility.OfflineGazetteer

/**
 * Offline position: the device's location fix, the nearest cities from the built-in gazetteer,
 * a grid reference and the local magnetic declination. Nothing leaves the device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationToolScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts from the current permission, so a user who already allowed location never sees the
    // button. Later changes come only from the launcher result.
    var granted by remember { mutableStateOf(hasLocationPermission(context)) }
    var location by remember { mutableStateOf<Location?>(null) }
    // The callback receives true or false for the single permission requested; a denial leaves the
    // button in place.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }

    // Keyed on granted: when it turns true the effect runs again and starts listening, after
    // onDispose of the previous run has removed its listener.
    DisposableEffect(granted) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each callback replaces the shown fix with the newest one from whichever provider sent
        // it, so a network fix can replace a GPS fix.
        val listener = LocationListener { location = it }
        if (granted) {
            // The cached fix gives values before the first live update arrives. It may be null,
            // which leaves the waiting text on screen.
            location = lastKnown(lm)
            requestUpdates(lm, listener)
        }
        // Runs when granted changes or the screen leaves composition, so updates stop together
        // with the screen.
        onDispose { lm.removeUpdates(listener) }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Location") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            UtilityDisclaimerCard("Uses the phone's GPS only. The city list is built in; no map or server is asked.")
            val loc = location
            when {
                !granted -> Button(onClick = { askPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION) }) {
                    Text("Allow location")
                }
                loc == null -> Text("Waiting for a GPS fix…", color = BradeniaColors.Muted)
                else -> {
                    // Five decimals of a degree is about a metre. String.format uses the default
                    // locale, so the decimal separator can be a comma.
                    Text("%.5f, %.5f".format(loc.latitude, loc.longitude), style = MaterialTheme.typography.headlineSmall)
                    // toInt truncates the accuracy radius, so for example 12.8 m shows as ±12 m.
                    Text("±%d m".format(loc.accuracy.toInt()), color = BradeniaColors.Muted)
                    Text("Grid: ${GridReference.fromLatLon(loc.latitude, loc.longitude)}")
                    Text("Declination: %.1f°".format(MagneticDeclination.estimateDegrees(loc.latitude, loc.longitude)))
                    Text("Nearest places", style = MaterialTheme.typography.titleSmall)
                    // nearestN yields pairs of city and distance, and each distance is printed
                    // rounded to whole kilometres.
                    OfflineGazetteer.nearestN(loc.latitude, loc.longitude).forEach { (city, km) ->
                        Text("${city.name}, ${city.country} · %.0f km".format(km))
                    }
                    Text(
                        "${OfflineGazetteer.cityCount()} cities in the offline list",
                        color = BradeniaColors.Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

private fun hasLocationPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Only called from the effect's granted branch, which is why the permission lint is suppressed
 * here.
 */
@SuppressLint("MissingPermission")
private fun lastKnown(lm: LocationManager): Location? =
    lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

@SuppressLint("MissingPermission")
private fun requestUpdates(lm: LocationManager, listener: LocationListener) {
    // Providers that are switched off are skipped. With both off, no updates arrive and only the
    // last-known fix, if any, is shown.
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        // Asks for updates at most every 2000 ms with no minimum distance. They are delivered on
        // the main looper, so the listener writes Compose state on the main thread.
        if (lm.isProviderEnabled(provider)) lm.requestLocationUpdates(provider, 2000L, 0f, listener, Looper.getMainLooper())
    }
}
