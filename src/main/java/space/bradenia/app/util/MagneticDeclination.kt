package space.bradenia.app.util

import kotlin.math.cos
import kotlin.math.sin

/**
 * Approximate magnetic declination ΔD (°).
 * Uses a compact spherical harmonic truncation.
 */
object MagneticDeclination {

    /** Latitude, longitude in degrees; returns declination in degrees (magnetic → true: True = Mag + ΔD). */
    fun estimateDegrees(latDeg: Double, lonDeg: Double, year: Double = 2026.0): Double {
        val latRad = Math.toRadians(latDeg)
        val lonRad = Math.toRadians(lonDeg)
        // Dipole dominant terms with slow secular drift, t in decades since 2020.
        val t = (year - 2020.0) / 10.0
        // t counts decades, so year 2030 gives t = 1 and g11 = -10.3.
        val g11 = -10.5 + 0.2 * t
        val h11 = 5.2 - 0.1 * t
        val g21 = -2.1
        val h21 = 3.4
        val g10 = -1.2

        var decl = 0.0
        decl += g11 * cos(latRad) * sin(lonRad)
        decl += h11 * sin(latRad) * cos(lonRad)
        decl += g21 * sin(2 * latRad) * sin(lonRad)
        decl += h21 * cos(latRad) * cos(2 * lonRad)
        decl += g10 * sin(latRad)

        // Clamped to ±45° so the truncated series cannot return extreme values.
        return decl.coerceIn(-45.0, 45.0)
    }

    fun trueHeading(magneticHeadingDeg: Float, declinationDeg: Double): Float {
        var h = magneticHeadingDeg + declinationDeg.toFloat()
        // Normalises into [0, 360); e.g. 350 + 15 gives 5.
        while (h < 0f) {
            h += 360f
        }
        while (h >= 360f) {
            h -= 360f
        }
        return h
    }
}
