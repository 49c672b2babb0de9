/*
 * Stops the sending transfer manager when this composable leaves the composition.
 */
package space.bradenia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import space.bradenia.app.transfer.DeviceTransferManager

@Composable
internal fun DeviceTransferSendDisposable(manager: DeviceTransferManager) {
    // Keyed on manager, so replacing the instance stops the previous one.
    DisposableEffect(manager) {
        onDispose { manager.stop() }
    }
}
