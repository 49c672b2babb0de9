package space.bradenia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import space.bradenia.app.transfer.DeviceTransferManager
import space.bradenia.app.transfer.TransferQrPayload

/**
 * Device-transfer hub: the old phone sends its messages and identity key, the new phone receives
 * them. The sender shows the transfer code; the receiver takes it and connects.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceTransferScreen(token: String, onBack: () -> Unit) {
    val mode = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Transfer to a new phone") },
                navigationIcon = { DeviceTransferHubBackButton(onBack, mode) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (mode.value) {
                "send" -> DeviceTransferSendPane()
                "receive" -> DeviceTransferReceivePane(token)
                else -> {
                    Text("Move your messages and identity key between phones. Both phones must be nearby.")
                    Button(onClick = { mode.value = "send" }, modifier = Modifier.fillMaxWidth()) {
                        Text("Send from this phone")
                    }
                    OutlinedButton(onClick = { mode.value = "receive" }, modifier = Modifier.fillMaxWidth()) {
                        Text("Receive on this phone")
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceTransferSendPane() {
    val context = LocalContext.current
    val manager = remember { DeviceTransferManager(context) }
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("Waiting for the new phone…") }
    DeviceTransferSendDisposable(manager)
    LaunchedEffect(manager) {
        // This phone's messages are wiped only after the new phone confirms its import.
        manager.setOnDoneAck {
            manager.finalizeAfterTransfer { status = "Transfer complete. The messages on this phone were removed." }
        }
        code = manager.startAdvertising(
            onEndpointConnected = { endpointId ->
                status = "Sending…"
                // The export reads the whole database, so it runs off the main thread.
                scope.launch(Dispatchers.IO) {
                    manager.sendDatabase(endpointId) { error -> status = "Transfer failed: $error" }
                }
            },
            onError = { error -> status = "Transfer failed: $error" },
        ).toQrString()
    }
    Text("Enter this transfer code on the new phone:")
    code?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } }
    Text(status)
}

@Composable
private fun DeviceTransferReceivePane(token: String) {
    val context = LocalContext.current
    val manager = remember { DeviceTransferManager(context) }
    var code by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    DeviceTransferReceiveDisposable(manager)
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        label = { Text("Transfer code from the old phone") },
        modifier = Modifier.fillMaxWidth(),
    )
    Button(
        onClick = {
            val payload = TransferQrPayload.fromQrString(code.trim())
            if (payload == null) {
                status = "This is not a transfer code."
            } else {
                status = "Connecting…"
                manager.startDiscoveryAndConnect(
                    payload,
                    token,
                    onDbReceived = { status = "Messages restored." },
                    onError = { error -> status = "Transfer failed: $error" },
                )
            }
        },
        enabled = code.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Connect")
    }
    status?.let { Text(it) }
}
