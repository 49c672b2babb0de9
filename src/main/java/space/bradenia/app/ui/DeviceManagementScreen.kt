/*
 * Lists the account's devices and lets the user revoke any of them. The device list and loading
 * flag are MutableState objects rather than delegated vars, so they can be passed to reload and
 * revokeDeviceAndReload, which write them from coroutines. The first composition runs reload once.
 * While loading is true only a spinner shows; after that the screen shows either "No devices" or
 * one row per device.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import space.bradenia.app.data.DeviceInfo
import space.bradenia.app.data.DeviceRepository
import space.bradenia.app.data.SessionManager

/**
 * The devices logged in to the account, each with a Revoke button. Revoking this phone itself
 * ends its session: [onThisDeviceRevoked] then takes over.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceManagementScreen(onBack: () -> Unit, onThisDeviceRevoked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val devices = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    // Starts true, so the spinner shows even before the first load has begun.
    val loading = remember { mutableStateOf(true) }
    // This phone's device id. A row whose deviceId equals it gets the "(this phone)" suffix, and
    // the id is also handed to revokeDeviceAndReload with each revoke.
    val thisDeviceId = remember { SessionManager.getOrCreateDeviceId(context) }

    LaunchedEffect(Unit) { reload(context, devices, loading) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Devices") }, navigationIcon = { BackNavigationIcon(onBack) })
        },
    ) { padding ->
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Returning from the Scaffold content lambda stops it there, so neither the empty text
            // nor the list is composed while loading.
            return@Scaffold
        }
        if (devices.value.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text("No devices") }
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by deviceId, so each row's composition follows its device when the
            // list is replaced after a reload.
            items(devices.value, key = { it.deviceId }) { device ->
                ListItem(
                    headlineContent = { Text(if (device.deviceId == thisDeviceId) "${device.label} (this phone)" else device.label) },
                    supportingContent = {
                        Text(if (device.isActiveSession) "Active · last seen ${device.lastSeen}" else "Last seen ${device.lastSeen}")
                    },
                    trailingContent = {
                        TextButton(onClick = {
                            scope.launch {
                                // Each Revoke tap launches its own coroutine in the screen's
                                // scope, passing the row's device, this phone's id, the callback
                                // and both state holders.
                                revokeDeviceAndReload(context, device, thisDeviceId, onThisDeviceRevoked, devices, loading)
                            }
                        }) { Text("Revoke") }
                    },
                )
                HorizontalDivider()
            }
        }
    }
}

/**
 * Loads the account's devices into [devices]; [loading] is cleared once they are in.
 */
internal suspend fun reload(context: Context, devices: MutableState<List<DeviceInfo>>, loading: MutableState<Boolean>) {
    // loading is raised first so any repeat call shows the spinner again while getDevices runs. It
    // is lowered only after the new list has been stored.
    loading.value = true
    devices.value = DeviceRepository.getDevices(context)
    loading.value = false
}
