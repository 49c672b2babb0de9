/*
 * Shows the utilities disclaimer in two forms: an inline card that can add extra text after the
 * shared body, and a modal that appears until the user either dismisses it or presses OK. The
 * modal reads a boolean flag from private shared preferences after its first composition. Both
 * ways of closing it write that flag as true, so later entries skip the dialog.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.bradenia.app.ui.theme.BradeniaColors

private const val PREFS = "bradenia_utility_prefs"

/**
 * Renaming this key shows the modal again on every install, because any flag stored under the old
 * key is no longer read.
 */
private const val KEY_FIRST_OPEN = "utilities_first_open_shown_v1"

const val UTILITY_DISCLAIMER_BODY = "All utilities run entirely on your device. Bradenia never receives your location, sensor data, Wi‑Fi scan results, or microphone audio from these tools. The app only asks for a permission when a tool needs phone hardware (GPS, sensors, mic, etc.).\n\nThese tools are for emergency conditions and your personal security awareness. They are not a substitute for professional security advice.\n\nFull documentation: https://app-docs.example/docs"

@Composable
fun UtilityDisclaimerCard(extra: String? = null) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEEF3FD))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = "On-device only · for emergency / personal security use",
                style = MaterialTheme.typography.labelLarge,
                color = BradeniaColors.Brand
            )
            // With a null extra the body shows alone; with extra "Uses GPS" that line follows the
            // body after a blank line.
            Text(
                text = UTILITY_DISCLAIMER_BODY + (if (extra != null) "\n\n$extra" else ""),
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                color = BradeniaColors.Muted
            )
        }
    }
}

/** One-time modal; [AlertDialog] always provides a button row. */
@Composable
fun UtilitiesFirstOpenNotice() {
    val context = LocalContext.current
    // Starts false so the dialog does not flash before the preference check; the value survives
    // recomposition but is not stored.
    var show by remember { mutableStateOf(false) }
    // The Unit key runs the check once each time this enters composition, which keeps the
    // preference read out of composition itself.
    LaunchedEffect(Unit) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install shows the dialog.
        if (!p.getBoolean(KEY_FIRST_OPEN, false)) {
            show = true
        }
    }
    if (!show) return
    // The back gesture, an outside tap and OK each persist the flag with apply(), which writes in
    // the background, and then hide the dialog.
    AlertDialog(
        onDismissRequest = {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_OPEN, true).apply()
            show = false
        },
        title = { Text("Before you use Utilities", fontWeight = FontWeight.Bold) },
        text = { Text(UTILITY_DISCLAIMER_BODY) },
        confirmButton = {
            TextButton(
                onClick = {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_OPEN, true)
                        .apply()
                    show = false
                }
            ) { Text("OK") }
        }
    )
}
