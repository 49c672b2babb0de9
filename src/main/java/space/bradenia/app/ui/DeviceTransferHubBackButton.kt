package space.bradenia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Back arrow with two levels: an open mode closes first, and the hub is left only from the mode
 * choice.
 */
@Composable
internal fun DeviceTransferHubBackButton(onBack: () -> Unit, mode: MutableState<String?>) {
    IconButton(
        onClick = {
            // Leave the hub when no mode is open, otherwise go back to the mode choice.
            when (mode.value) {
                // A null mode means no mode is open, so only this branch leaves the hub.
                null -> onBack()
                else -> mode.value = null
            }
        },
    ) {
        // A null content description leaves the button without a spoken label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
