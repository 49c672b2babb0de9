package space.bradenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import space.bradenia.app.Screen
import space.bradenia.app.data.AuthRepository
import space.bradenia.app.data.SessionManager
import space.bradenia.app.security.AppLockManager

/**
 * Settings: leads to the account's screens and tools, and logs out. [onLogout] runs after
 * [AuthRepository.logout] has wiped the session and local data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpen: (Screen) -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmingLogout by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") }, navigationIcon = { BackNavigationIcon(onBack) })
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            ListItem(
                headlineContent = { Text("@${SessionManager.getUsername(context).orEmpty()}") },
                supportingContent = { Text(SessionManager.getEmail(context).orEmpty()) },
            )
            HorizontalDivider()
            SettingsRow(Icons.Filled.Person, "Edit profile") { onOpen(Screen.EditProfile) }
            SettingsRow(Icons.Filled.WorkspacePremium, "Plans") { onOpen(Screen.Plans) }
            SettingsRow(Icons.Filled.PrivacyTip, "Privacy & My data") { onOpen(Screen.MyData) }
            SettingsRow(Icons.Filled.Devices, "Devices") { onOpen(Screen.DeviceManagement) }
            // The app lock MainActivity applies when the user leaves the app.
            remember { AppLockManager.isEnabled(context) }
            val appLockOn by AppLockManager.enabledFlow.collectAsState()
            ListItem(
                headlineContent = { Text("App lock", style = MaterialTheme.typography.bodyLarge) },
                leadingContent = { Icon(Icons.Filled.Lock, contentDescription = null) },
                trailingContent = { Switch(checked = appLockOn, onCheckedChange = { AppLockManager.setEnabled(context, it) }) },
            )
            SettingsRow(Icons.Filled.PhoneAndroid, "Move to a new phone") { onOpen(Screen.DeviceTransfer) }
            SettingsRow(Icons.Filled.Build, "Utilities") { onOpen(Screen.Utilities) }
            SettingsRow(Icons.Filled.SmartToy, "Prabh Lab") { onOpen(Screen.PrabhLab) }
            HorizontalDivider()
            SettingsRow(Icons.AutoMirrored.Filled.Logout, "Log out") { confirmingLogout = true }
        }
    }

    if (confirmingLogout) {
        AlertDialog(
            onDismissRequest = { confirmingLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingLogout = false
                    scope.launch {
                        AuthRepository.logout(context)
                        onLogout()
                    }
                }) { Text("Log out") }
            },
            dismissButton = { TextButton(onClick = { confirmingLogout = false }) { Text("Cancel") } },
            title = { Text("Log out?") },
            text = { Text("Chats on this phone are deleted. You'll need your backup passphrase to read them after logging in again.") },
        )
    }
}

@Composable
private fun SettingsRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label, style = MaterialTheme.typography.bodyLarge) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
