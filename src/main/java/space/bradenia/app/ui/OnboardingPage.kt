/*
 * Holds one onboarding page's icon, title and body, plus a notifications-page flag that defaults
 * to false.
 */
package space.bradenia.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingPage(
    val icon: ImageVector,
    val title: String,
    val body: String,
    val isNotificationsPage: Boolean = false,
)
