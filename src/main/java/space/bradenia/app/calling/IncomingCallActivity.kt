package space.bradenia.app.calling

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.app.ui.theme.BradeniaColors
import space.bradenia.app.ui.theme.BradeniaTheme

/**
 * Rings for an incoming call (extras `call_id`, `peer_username`) and lets the user answer or
 * decline. Answering tells the caller (callSignal callAccepted) and opens the call screen as
 * callee; declining tells the caller (callSignal callDeclined). The screen closes by itself once
 * the server says the call is over (the caller gave up or it was missed).
 */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callId = intent.getStringExtra("call_id") ?: ""
        val peer = intent.getStringExtra("peer_username") ?: "Unknown"
        if (callId.isBlank()) {
            finish()
            return
        }
        RingtonePlayer.startIncomingRing(this)

        lifecycleScope.launch {
            val token = SessionManager.getToken(this@IncomingCallActivity) ?: return@launch
            while (isActive) {
                val st = ApiClient.call("getCallStatus", mapOf("callId" to callId), token)
                if (st.optBoolean("ok", false) &&
                    st.optString("status") in setOf("missed", "ended", "cancelled", "declined")
                ) {
                    RingtonePlayer.stopIncomingRing(this@IncomingCallActivity)
                    finish()
                    return@launch
                }
                delay(1500)
            }
        }

        setContent {
            BradeniaTheme {
                IncomingCallContent(
                    peer = peer,
                    onAnswer = {
                        RingtonePlayer.stopIncomingRing(this)
                        signalCaller(peer, callId, "callAccepted")
                        CallScreenActivity.launchAsCallee(this, callId, peer)
                        finish()
                    },
                    onDecline = {
                        RingtonePlayer.stopIncomingRing(this)
                        signalCaller(peer, callId, "callDeclined")
                        finish()
                    },
                )
            }
        }
    }

    /** Sends the answer on its own scope, so it still goes out after this screen has closed. */
    private fun signalCaller(peer: String, callId: String, flag: String) {
        val token = SessionManager.getToken(this) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            for (attempt in 0 until 3) {
                val res = ApiClient.call("callSignal", mapOf("receiver" to peer, "callId" to callId, flag to true), token)
                if (res.optBoolean("ok", false) || res.optString("error") != "network_error") return@launch
                delay(400L * (attempt + 1))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) RingtonePlayer.stopIncomingRing(this)
    }
}

@androidx.compose.runtime.Composable
private fun IncomingCallContent(peer: String, onAnswer: () -> Unit, onDecline: () -> Unit) {
    val accent = Color(0xFF39FF14)
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF050805)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 56.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("> incoming call", color = accent, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            Text("@$peer", color = Color.White, fontSize = 22.sp)
            Spacer(Modifier.weight(1f))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                IncomingCallButton("Decline", Icons.Filled.CallEnd, BradeniaColors.Danger, onDecline)
                IncomingCallButton("Answer", Icons.Filled.Call, Color(0xFF2E7D32), onAnswer)
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun IncomingCallButton(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(26.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
    }
}
