package space.bradenia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.HideImage
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.ui.graphics.vector.ImageVector

/** One tool under Utilities; [id] is the name a utility push or deep link (`open_utility_tool`) gives. */
data class UtilityTool(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val screen: Screen,
)

/** The catalogue of utility tools, in the order the Utilities screen lists them. */
object UtilityAccess {
    val tools: List<UtilityTool> = listOf(
        UtilityTool("compass", "Compass", "True heading from the magnetic sensor", Icons.Default.Explore, Screen.Compass),
        UtilityTool("location", "Location", "Position, nearest city, grid reference — offline", Icons.Default.LocationOn, Screen.LocationTool),
        UtilityTool("measure", "Measure", "Distance and bearing from a marked point", Icons.Default.Straighten, Screen.MeasureTool),
        UtilityTool("barometer", "Barometer / altitude", "Air pressure and estimated altitude", Icons.Default.Landscape, Screen.Barometer),
        UtilityTool("speed", "Speed tracker", "GPS speed, top speed and distance", Icons.Default.Speed, Screen.SpeedTracker),
        UtilityTool("emf", "EMF detector", "Magnetic field anomalies nearby", Icons.Default.Sensors, Screen.EmfDetector),
        UtilityTool("acoustic", "Acoustic detector", "Ambient sound level from the microphone", Icons.Default.Mic, Screen.AcousticDetector),
        UtilityTool("combined", "Tactical score", "All sensors and security posture in one score", Icons.Default.Shield, Screen.CombinedTactical),
        UtilityTool("internet_security", "Internet security", "DNS, VPN, TLS and Wi‑Fi path check", Icons.Default.Security, Screen.InternetSecurity),
        UtilityTool("steganography", "Steganography", "Hide an encrypted message inside a PNG", Icons.Default.HideImage, Screen.SteganographyTool),
        UtilityTool("exif", "EXIF stripper", "Remove location and camera data from a photo", Icons.Default.CleaningServices, Screen.ExifStripperTool),
        UtilityTool("power_isolation", "Power isolation lock", "Open the app only on USB/AC power", Icons.Default.Power, Screen.PowerIsolation),
    )
}
