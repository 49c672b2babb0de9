package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import space.bradenia.app.security.PowerIsolationLock
import space.bradenia.app.ui.theme.BradeniaColors

/** Turns the power isolation lock on or off. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerIsolationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(PowerIsolationLock.isEnabled(context)) }
    Scaffold(topBar = { TopAppBar(title = { Text("Power isolation lock") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Open only on USB/AC power", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Switch(checked = enabled, onCheckedChange = {
                    PowerIsolationLock.setEnabled(context, it)
                    enabled = it
                })
            }
            Text(
                "While on, Bradenia refuses to open when the phone runs on battery. Plug into a charger or computer to open it.",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                if (PowerIsolationLock.isOnExternalPower(context)) "Now: on external power" else "Now: on battery",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
