/*
 * Holds one place name, its country and a lat/lon pair.
 */
package space.bradenia.app.utility

data class GazetteerCity(
    val name: String,
    val country: String,
    val lat: Double,
    val lon: Double,
)
