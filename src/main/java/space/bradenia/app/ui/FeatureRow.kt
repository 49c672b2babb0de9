/*
 * A labelled row whose value text is computed from a TierInfo.
 */
package space.bradenia.app.ui

internal data class FeatureRow(
    val label: String,
    val values: (TierInfo) -> String,
)
