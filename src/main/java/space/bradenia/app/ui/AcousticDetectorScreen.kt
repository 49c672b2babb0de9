/*
 * Shows a screen that takes a microphone reading every two seconds and shows its one-line result,
 * with a button to ask for the permission when the reading says it is missing. The sampling loop
 * is keyed on askCount, so each permission answer restarts it, and the next reading reflects the
 * new grant at once.
 */
package space.bradenia.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Ambient sound level from short microphone samples, refreshed every two seconds. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AcousticDetectorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Shows a dash until the first sample returns. After that it holds whatever line
    // acousticSample gives, error lines included.
    var reading by remember { mutableStateOf("—") }
    var askCount by remember { mutableStateOf(0) }
    // Whether the permission is granted or refused, the answer only bumps askCount, which restarts
    // the effect below.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { askCount++ }

    // The effect is cancelled when the screen leaves composition or askCount changes, which ends
    // the loop through isActive. Each pass blocks on IO for about half a second and then waits 2
    // s, so readings come roughly every 2.5 s.
    LaunchedEffect(askCount) {
        while (isActive) {
            reading = withContext(Dispatchers.IO) { acousticSample(context) }
            delay(2000)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Acoustic detector") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            UtilityDisclaimerCard("Listens in half-second samples; audio is measured in memory and never stored or sent.")
            Text(reading, style = MaterialTheme.typography.headlineSmall)
            // The text must match exactly what acousticSample returns without the permission; if
            // that text changes there, the button never shows.
            if (reading == "Microphone permission needed") {
                Button(onClick = { askPermission.launch(Manifest.permission.RECORD_AUDIO) }) { Text("Allow microphone") }
            }
        }
    }
}
