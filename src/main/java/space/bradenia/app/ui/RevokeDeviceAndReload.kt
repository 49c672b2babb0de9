package space.bradenia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import space.bradenia.app.data.DeviceInfo
import space.bradenia.app.data.DeviceRepository

/**
 * Revokes [target] on the server. If it was this device, calls
 * [onThisDeviceRevoked]; otherwise reloads the device list.
 */
suspend fun revokeDeviceAndReload(
    context: Context,
    target: DeviceInfo,
    thisDeviceId: String,
    onThisDeviceRevoked: () -> Unit,
    devices: MutableState<List<DeviceInfo>>,
    loading: MutableState<Boolean>
) {
    // When revocation reports failure, nothing else happens: no callback, no reload, and the
    // device list and loading state stay as they were.
    if (DeviceRepository.revokeDevice(context, target.deviceId)) {
        if (target.deviceId == thisDeviceId) {
            // The list is not reloaded here, since this device itself has been revoked.
            onThisDeviceRevoked()
        } else {
            reload(context, devices, loading)
        }
    }
}
