/*
 * Enumerates three speed units: KMH, MPH and KNOTS.
 */
package space.bradenia.app.ui

enum class SpeedUnit { KMH, MPH, KNOTS }
