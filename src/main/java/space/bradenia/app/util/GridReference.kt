/*
 * Projects WGS84 latitude and longitude with a truncated transverse Mercator formula and formats
 * the result as "Z<zone> <e>e <n>n" in 100 m units.
 */
package space.bradenia.app.util

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** WGS84 coordinates → approximate UTM-style grid reference string (not survey-grade). */
object GridReference {
    fun fromLatLon(lat: Double, lon: Double): String {
        // Six-degree zones start at -180; lon 2.35 gives floor(30.39)+1 = 31, and lon 180 gives
        // 61, clamped to 60.
        val zone = (floor((lon + 180) / 6) + 1).toInt().coerceIn(1, 60)
        val latRad = Math.toRadians(lat)
        val lonRad = Math.toRadians(lon)
        // Zone centre: zone 31 gives 30*6-180+3 = 3 degrees.
        val lon0 = Math.toRadians(((zone - 1) * 6 - 180 + 3).toDouble())
        val a = 6378137.0
        val e2 = 0.00669438
        val k0 = 0.9996

        val n = a / sqrt(1 - e2 * sin(latRad) * sin(latRad))
        val t = tan(latRad)
        val c = e2 * cos(latRad) * cos(latRad) / (1 - e2)
        val A = cos(latRad) * (lonRad - lon0)

        // Meridian arc, first-order term only
        val m = a * (1 - e2 / 4 - 3 * e2 * e2 / 64) * latRad

        val easting = k0 * n * (
            A + (1 - t * t + c) * A * A * A / 6
            ) + 500000
        var northing = k0 * (
            m + n * t * (A * A / 2)
            )

        // Southern latitudes get a 10,000,000 m false northing.
        if (lat < 0) {
            northing += 10000000
        }

        // toInt truncates toward zero.
        val e = (easting / 100).toInt()
        val nrt = (northing / 100).toInt()

        return "Z$zone ${e}e ${nrt}n"
    }
}
