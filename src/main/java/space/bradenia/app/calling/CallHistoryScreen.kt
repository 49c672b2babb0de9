package space.bradenia.app.calling

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import space.bradenia.app.data.CallRecord
import space.bradenia.app.data.CallRepository
import space.bradenia.app.ui.theme.BradeniaColors

/** The calls with one user, newest first, as the server records them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallHistoryScreen(peerUsername: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var calls by remember { mutableStateOf<List<CallRecord>>(emptyList()) }

    LaunchedEffect(peerUsername) {
        calls = CallRepository.getCallHistory(context, peerUsername)
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Calls with @$peerUsername") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BradeniaColors.TealBar, titleContentColor = Color.White, navigationIconContentColor = Color.White)
            )
        },
        containerColor = BradeniaColors.ChatBg,
    ) { padding ->
        when {
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // A failed load also shows this, since the repository gives an empty list for both.
            calls.isEmpty() -> Text("No calls yet", color = BradeniaColors.Muted, modifier = Modifier.padding(padding).padding(16.dp))
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                items(calls, key = { it.callId }) { call ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Text(
                            (if (call.direction == "incoming") "Incoming" else "Outgoing") + " · " + call.status,
                        )
                        Text(
                            call.startedAt.take(16).replace('T', ' ') +
                                (call.durationSeconds?.let { " · %d:%02d".format(it / 60, it % 60) } ?: ""),
                            color = BradeniaColors.Muted,
                        )
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
