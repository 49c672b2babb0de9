package space.bradenia.app.ui

// One live position sample. Carries the provider's own purity signals so a
// spoofed fix can be distinguished from a clean one: isMock is set when the
// OS flags the fix as a mock location.
internal data class Fix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,
    val altitudeM: Double?,
    val speedMps: Float?,
    val provider: String,
    val timeMs: Long,
    val bearingDeg: Float? = null,
    val verticalAccuracyM: Float? = null,
    val speedAccuracyMps: Float? = null,
    val isMock: Boolean = false,
)
