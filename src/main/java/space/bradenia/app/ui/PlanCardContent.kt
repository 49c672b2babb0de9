/*
 * Renders the body of one plan card: a header with the tier's icon, label, optional highlight
 * badge, tagline and price, then one footer picked by isCurrent and canUpgrade. The purchase state
 * lives in MutableState holders passed in by the caller. Any cards that share the same
 * purchasingPlan holder disable their buttons while one purchase is running. A purchase gets a
 * session token, marks the tier as in progress and calls onPurchase. Its callback clears that mark
 * and, on success, refreshes the current tier in a coroutine on the given scope.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.bradenia.app.data.SessionManager
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * onPurchase gets the tier key, the session token and a callback that reports success and a
 * message. That callback is the only place where purchasingPlan is reset to null.
 */
@Composable
internal fun ColumnScope.PlanCardContent(
    isCurrent: Boolean,
    canUpgrade: Boolean,
    tier: TierInfo,
    context: Context,
    onPurchase: (String, String, (Boolean, String) -> Unit) -> Unit,
    scope: CoroutineScope,
    purchasingPlan: MutableState<String?>,
    errorText: MutableState<String?>,
    statusText: MutableState<String?>,
    currentTier: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A 40dp rounded tile tinted with the tier accent at 15% alpha, the same tint used for
            // the highlight badge below.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(tier.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(tier.icon, contentDescription = null, tint = tier.accent)
            }
            Spacer(Modifier.width(12.dp))
            // The weight(1f) makes this column take the leftover width, which pushes the price
            // column to the card's right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(tier.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The badge and its 8dp spacer appear only when the tier has a highlight, so
                    // tiers without one show just the label.
                    if (tier.highlight != null) {
                        Spacer(Modifier.width(8.dp))
                        Surface(shape = RoundedCornerShape(6.dp), color = tier.accent.copy(alpha = 0.15f)) {
                            Text(
                                tier.highlight.orEmpty(),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                color = tier.accent,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                Text(
                    tier.tagline,
                    color = BradeniaColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                // A price of 0 shows as "Free"; for example, 499 shows as "₹499". The "one-time"
                // note below follows the same nonzero test.
                val priceText = if (tier.priceRupees == 0) "Free" else "₹${tier.priceRupees}"
                Text(priceText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                if (tier.priceRupees != 0) {
                    Text("one-time", color = BradeniaColors.Muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // isCurrent is checked first, so a tier that is both current and upgradable shows the
        // chip. The chip's onClick does nothing, so it is only a label.
        if (isCurrent) {
            AssistChip(
                onClick = {},
                label = { Text("Current plan") },
            )
        } else if (canUpgrade) {
            Button(
                onClick = {
                    val sessionToken = SessionManager.getToken(context) ?: return@Button
                    purchasingPlan.value = tier.key
                    errorText.value = null
                    onPurchase(tier.key, sessionToken) { success, message ->
                        purchasingPlan.value = null
                        if (success) {
                            statusText.value = "Upgraded to ${tier.label}."
                            // The tier refresh runs in a coroutine on the caller's scope, and it
                            // receives the same error and loading holders the screen uses.
                            scope.launch {
                                HomeScreenActions.refreshCurrentTier(context, currentTier, errorText, loading)
                            }
                        } else {
                            // The raw failure message goes through friendlyPaymentError before it
                            // is shown.
                            errorText.value = friendlyPaymentError(message)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = purchasingPlan.value == null,
                colors = ButtonDefaults.buttonColors(containerColor = tier.accent),
            ) {
                // Only the tier whose key matches purchasingPlan shows the spinner. Other tiers
                // keep their normal label but are disabled through the enabled flag.
                when {
                    purchasingPlan.value == tier.key -> {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Processing…")
                    }
                    // A free tier says "Get started" but still goes through onPurchase with its
                    // key.
                    tier.priceRupees == 0 -> Text("Get started")
                    else -> Text("Upgrade with UPI • ₹${tier.priceRupees}")
                }
            }
        } else {
            // Shown when the tier is neither the current plan nor upgradable.
            Text(
                "Included in your current plan",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
