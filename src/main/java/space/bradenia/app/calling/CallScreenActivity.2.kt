package space.bradenia.app.calling

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CallScreenContent(
  peerUsername: String,
  state: CallState,
  isCaller: Boolean,
  peerAccepted: Boolean,
  elapsedSec: Int,
  muted: Boolean,
  speaker: Boolean,
  audioRouteLabel: String = "Earpiece",
  error: String? = null,
  progress: String = "Connecting…",
  onToggleMute: () -> Unit,
  onToggleSpeaker: () -> Unit,
  onEndCall: () -> Unit,
) {
  val connected = state == CallState.CONNECTED
  val accent = Color(0xFF39FF14)
  val accentSoft = accent.copy(alpha = 0.55f)

  val p = progress.trim()
  val statusText = when {
    // An error outranks everything, including a connected call, so a failure message stays visible
    // after connecting.
    error != null -> error
    // Elapsed time as minutes and zero-padded seconds, for example 125 seconds shows as "2:05".
    connected -> formatElapsed(elapsedSec)
    // A progress string is shown only when it is non-blank and not a "Starting" placeholder in
    // either ellipsis form; otherwise the fallbacks below pick the text from caller role and
    // acceptance. Matching is case-insensitive and on substrings, so the branch order decides
    // which label wins.
    p.isNotBlank() && !p.equals("Starting…", true) && !p.equals("Starting...", true) -> {
      when {
        p.contains("Calling", true) || p.contains("Ringing", true) -> "Ringing…"
        p.contains("Initiat", true) -> "Initiating…"
        // Checked before "Got offer" and the answer branches, so any text holding both "offer" and
        // "Sent" becomes "Sent offer…", even if it also mentions an answer.
        p.contains("offer", true) && p.contains("Sent", true) -> "Sent offer…"
        p.contains("Got offer", true) -> "Got offer…"
        p.contains("answer", true) && p.contains("Sent", true) -> "Sent answer…"
        p.contains("Got answer", true) || p.contains("Answer applied", true) -> "Got answer…"
        p.contains("Checking", true) || p.contains("Connecting media", true) -> "Connecting…"
        // Both this branch and the else return the trimmed progress unchanged, so HTTP status text
        // passes through as written.
        p.contains("HTTP", true) -> p
        else -> p
      }
    }
    isCaller && !peerAccepted -> "Initiating…"
    else -> "Connecting…"
  }
  val cursorBlink = rememberInfiniteTransition(label = "cursor")
  // Alpha swings between 1 and 0.15 over 650 ms and reverses, giving a full blink cycle of 1.3 s.
  val cursorAlpha by cursorBlink.animateFloat(
    initialValue = 1f,
    targetValue = 0.15f,
    animationSpec = infiniteRepeatable(
      tween(650),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "cursorA",
  )

  Surface(
    modifier = Modifier.fillMaxSize(),
    color = Color(0xFF050805),
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 28.dp, vertical = 56.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Only the pre-connect status gets the "> " prompt prefix and the small font; the connected
      // timer is shown large and bare.
      Text(
        text = if (connected) statusText else "> $statusText",
        color = if (error != null) Color(0xFFFF6B6B) else accent,
        fontSize = if (connected) 36.sp else 15.sp,
      )
      // The blinking block cursor appears only while connecting without an error, so it stops once
      // the call connects or fails.
      if (!connected && error == null) {
        Text("█", color = accent.copy(alpha = cursorAlpha), fontSize = 14.sp)
      }
      Spacer(Modifier.weight(1f))

      Box(
        modifier = Modifier
          .size(120.dp)
          .clip(CircleShape)
          .background(Color(0xFF0D1A0D))
          .border(1.5.dp, if (connected) accent else accentSoft, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = peerUsername.take(1).uppercase(),
          color = accent,
          fontSize = 48.sp,
        )
      }
      Spacer(Modifier.height(20.dp))
      Text("@$peerUsername", color = Color.White, fontSize = 22.sp)
      Spacer(Modifier.height(6.dp))
      Text(
        if (error != null) "failed"
        else if (connected) "on call"
        else if (isCaller && !peerAccepted) "ringing" else "connecting",
        color = accentSoft,
        fontSize = 13.sp,
      )

      Spacer(Modifier.weight(1f))

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CallIconButton(
          icon = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
          label = if (muted) "Unmute" else "Mute",
          active = muted,
          accent = accent,
          onClick = onToggleMute,
        )
        val speakerIcon = when {
          // Bluetooth is matched by the route label text, case-insensitively, and takes precedence
          // over the speaker flag for both icon and highlight.
          audioRouteLabel.equals("Bluetooth", true) -> Icons.Filled.Phone
          speaker -> Icons.Filled.VolumeUp
          else -> Icons.Filled.Call
        }
        CallIconButton(
          icon = speakerIcon,
          label = audioRouteLabel,
          active = speaker || audioRouteLabel.equals("Bluetooth", true),
          accent = accent,
          onClick = onToggleSpeaker,
        )
        CallIconButton(
          icon = Icons.Filled.CallEnd,
          label = "End",
          active = false,
          accent = accent,
          color = Color(0xFFE53935),
          onClick = onEndCall,
        )
      }
    }
  }
}

@Composable
private fun CallIconButton(
  icon: ImageVector,
  label: String,
  active: Boolean,
  accent: Color = Color(0xFF39FF14),
  color: Color = Color.White,
  onClick: () -> Unit,
) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Box(
      modifier = Modifier
        .size(64.dp)
        .clip(CircleShape)
        .background(
          when {
            // The end button is recognised by its exact red colour value; a caller passing that
            // colour gets the solid red fill and white icon regardless of active.
            color == Color(0xFFE53935) -> color
            active -> accent.copy(alpha = 0.2f)
            else -> Color.White.copy(alpha = 0.08f)
          }
        )
        .clickable(onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(26.dp),
        tint = when {
          color == Color(0xFFE53935) -> Color.White
          active -> accent
          else -> color.copy(alpha = 0.9f)
        },
      )
    }
    Spacer(Modifier.height(8.dp))
    Text(label, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
  }
}

/**
 * Minutes are not wrapped into hours, so 3725 seconds gives "62:05". A negative input yields
 * negative parts from Kotlin's truncating division and remainder.
 */
private fun formatElapsed(sec: Int): String {
  val m = sec / 60
  val s = sec % 60
  return "%d:%02d".format(m, s)
}
