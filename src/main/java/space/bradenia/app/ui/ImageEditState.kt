package space.bradenia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The image editor's state, held in Compose snapshot state: the current
// rotation in degrees and whether a square crop is applied.
internal class ImageEditState {
    /**
     * Starts at zero, meaning unrotated; the angle is kept as whole degrees.
     */
    var rotationDegrees by mutableStateOf(0)
    /**
     * Starts uncropped; changing either field recomposes whatever reads it.
     */
    var squareCropped by mutableStateOf(false)
}
