/*
 * Renders the plan-picker screen. It lists each plan as a card, marks the account's current plan,
 * and offers a comparison table. The static TIERS, TIER_RANK and FEATURE_ROWS tables drive both
 * the cards and the table. PlansScreen owns the screen state and hands three of its MutableState
 * holders to HomeScreenActions.refreshCurrentTier, which fills them from the profile fetch. That
 * refresh runs once when the screen first composes and again after a successful purchase.
 * Purchases go out through the onPurchase callback, and failure codes are turned into messages by
 * friendlyPaymentError.
 */
package space.bradenia.app.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.data.ProfileRepository
import space.bradenia.app.data.ProfileResult
import space.bradenia.app.data.SessionManager
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * The list order sets both the card order and the column order of the comparison table. The Free
 * entry's key is the same key refreshCurrentTier stores for a "free" profile, and the same key the
 * screen falls back to while currentTier is null.
 */
internal val TIERS = listOf(
    TierInfo(
        key = "", label = "Free", priceRupees = 0,
        tagline = "Text chat + voice calls. No ads — media needs Unlimited.",
        highlight = null, icon = Icons.Filled.Check,
        accent = BradeniaColors.Muted,
        messages = "Unlimited text", images = "Purchase Unlimited", documents = "Purchase Unlimited",
        voice = "Purchase Unlimited", videos = "Purchase Unlimited",
    ),
    TierInfo(
        key = "paid449", label = "Unlimited", priceRupees = 449,
        tagline = "₹449 · ~$5 one-time — images, docs, voice notes, stego, storage",
        highlight = "Best value", icon = Icons.Filled.WorkspacePremium,
        accent = Color(0xFF1B7A4A),
        messages = "Unlimited", images = "Unlimited", documents = "Unlimited",
        voice = "Unlimited", videos = "Unlimited",
    ),
)

/**
 * Free ranks 0 and every paid key ranks 1, so the only possible upgrade is from Free to a paid
 * plan. For example, an account on "paid99" has rank 1, and Unlimited ("paid449") also has rank 1,
 * so its button shows "Included" and stays disabled. Keys missing from the map are read as rank 0
 * wherever the map is used.
 */
private val TIER_RANK = mapOf("" to 0, "paid29" to 1, "paid99" to 1, "paid499" to 1, "paid449" to 1)

/**
 * Each row pairs a label with a function from a tier to its cell text. The table calls that
 * function once per entry in TIERS. Rows that branch on the key give the Free entry its own text
 * and give every other key the paid text.
 */
internal val FEATURE_ROWS = listOf(
    FeatureRow("Text messages") { it.messages },
    FeatureRow("Images / day") { it.images },
    FeatureRow("Documents / day") { it.documents },
    FeatureRow("Voice notes / day") { it.voice },
    FeatureRow("Video clips / day") { it.videos },
    FeatureRow("Steganography") { if (it.key == "") "Not included" else "Unlimited" },
    FeatureRow("Groups you can create") { if (it.key == "") "1" else "Unlimited" },
    FeatureRow("End-to-end encryption") { "Always on" },
    FeatureRow("Groups (up to 200 members)") { "Included" },
    FeatureRow("One-time payment, no auto-renewal") { "Yes" },
)

/**
 * onPurchase runs the checkout for the tier key with the session token and must call onDone
 * exactly once. If it is never called, purchasingPlan stays set and all purchase buttons stay
 * disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(
    onBack: () -> Unit,
    onPurchase: (key: String, sessionToken: String, onDone: (success: Boolean, error: String) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // currentTier, loading and errorText are kept as MutableState objects, not only as delegates,
    // because refreshCurrentTier writes to them directly. loading starts true so only a spinner
    // shows until the first refresh ends.
    val currentTierState = remember { mutableStateOf<String?>(null) }
    var currentTier by currentTierState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Holds the key of the tier whose checkout is in flight. While it is non-null, every purchase
    // button is disabled.
    var purchasingPlan by remember { mutableStateOf<String?>(null) }
    var statusText by remember { mutableStateOf<String?>(null) }
    val errorTextState = remember { mutableStateOf<String?>(null) }
    var errorText by errorTextState

    // Both refresh call sites go through this local function, so they always write to the same
    // state holders.
    suspend fun reload() = HomeScreenActions.refreshCurrentTier(context, currentTierState, errorTextState, loadingState)

    // The Unit key makes this run once when the screen enters composition; recomposition does not
    // restart it.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Plans") }, navigationIcon = { BackNavigationIcon(onBack) }) },
    ) { padding ->
        if (loading) {
            // The return below skips the rest of the content lambda. Nothing else sets loading
            // back to true, so the refresh after a purchase happens with the plan list still on
            // screen.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("Plans", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(
                "One-time payment. No auto-renewal.",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))

            // This slot shows both plan-load failures and payment failures. Both it and statusText
            // are cleared at the start of every purchase tap.
            errorText?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(12.dp))
            }
            statusText?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Verified, null, tint = BradeniaColors.Success)
                    Spacer(Modifier.width(6.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(12.dp))
            }

            // A null currentTier (not loaded yet, or the load failed) is looked up as the Free key
            // and gets rank 0. An unknown tier string is not in the map and also falls back to 0,
            // yet then no card matches it as current.
            val currentRank = TIER_RANK[currentTier ?: ""] ?: 0
            for (tier in TIERS) {
                val isCurrent = tier.key == (currentTier ?: "")
                // A tier is an upgrade only when it ranks above the current one.
                val isUpgrade = (TIER_RANK[tier.key] ?: 0) > currentRank
                val containerColor =
                    if (isCurrent) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = containerColor),
                    elevation = CardDefaults.cardElevation(1.dp),
                    border = if (tier.highlight != null && !isCurrent) {
                        // Only a highlighted tier that is not the current one gets the accent
                        // border. With the tiers shown here, that means Unlimited, unless the
                        // account is already on "paid449".
                        BorderStroke(1.5.dp, tier.accent)
                    } else null,
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(tier.icon, null, tint = tier.accent, modifier = Modifier.size(22.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(tier.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(tier.tagline, color = BradeniaColors.Muted, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(10.dp))
                        UsageRow("Text messages", tier.messages)
                        UsageRow("Images", tier.images)
                        UsageRow("Documents", tier.documents)
                        UsageRow("Voice notes", tier.voice)
                        UsageRow("Video clips", tier.videos)
                        Spacer(Modifier.height(12.dp))

                        // The button is enabled only when its tier is not current, ranks above the
                        // current one, and no checkout is running. For a Free account, the
                        // Unlimited button is enabled (1 > 0), while the Free card's button is
                        // disabled and reads "Current plan".
                        Button(
                            onClick = {
                                errorText = null
                                statusText = null
                                // Without a session there is no account to upgrade, so the tap
                                // changes nothing more.
                                val sessionToken = SessionManager.getToken(context) ?: return@Button
                                purchasingPlan = tier.key
                                onPurchase(tier.key, sessionToken) { success, error ->
                                    purchasingPlan = null
                                    // The callback is not a suspend function, so the re-fetch has
                                    // to be launched on the screen's coroutine scope. A
                                    // "payment_cancelled" result clears the spinner but shows no
                                    // message at all.
                                    if (success) {
                                        statusText = "You're on ${tier.label} — thanks!"
                                        scope.launch { reload() }
                                    } else if (error != "payment_cancelled") {
                                        // Codes that friendlyPaymentError does not know fall
                                        // through to a generic message that includes the raw code.
                                        errorText = friendlyPaymentError(error)
                                    }
                                }
                            },
                            enabled = !isCurrent && isUpgrade && purchasingPlan == null,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Only the tapped tier's button shows a spinner. The other buttons
                            // keep their labels but are disabled because purchasingPlan is set.
                            if (purchasingPlan == tier.key) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onPrimary,
                                )
                            } else {
                                // For a Free account, the Unlimited button reads "Upgrade · ₹449".
                                // A "paid449" account sees "Current plan" there, and a "paid99"
                                // account sees "Included".
                                Text(
                                    when {
                                        isCurrent -> "Current plan"
                                        isUpgrade -> "Upgrade · ₹${tier.priceRupees}"
                                        else -> "Included"
                                    },
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Text("Compare plans", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The comparison card draws one header row and then one row per FEATURE_ROWS entry,
            // with a column per tier.
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(Modifier.padding(vertical = 6.dp)) {
                    // Header
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
                        // The feature column has weight 1.6 and each tier column has weight 1.
                        // With two tiers, the feature column gets 1.6/3.6, about 44% of the width.
                        Text(
                            "Feature",
                            modifier = Modifier.weight(1.6f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        for (tier in TIERS) {
                            Text(
                                tier.label,
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            )
                        }
                    }
                    HorizontalDivider()
                    for ((i, row) in FEATURE_ROWS.withIndex()) {
                        // The divider goes before every row except the first, so the full-strength
                        // divider under the header is not doubled.
                        if (i > 0) HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                        )
                        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
                            Text(
                                row.label,
                                modifier = Modifier.weight(1.6f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            for (tier in TIERS) {
                                // This cell text comes from the row's lambda for this tier, so a
                                // new entry in TIERS adds a column without any change to
                                // FEATURE_ROWS.
                                Text(
                                    row.values(tier),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "Daily limits reset every 24 hours. One-time payment — keep the limits " +
                    "permanently, no auto-renewal. Secure checkout via Razorpay. E2E encryption is " +
                    "included on every plan.",
                color = BradeniaColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Re-reads the account's plan for the Plans screen and its cards.
 */
internal object HomeScreenActions {
    /**
     * Fetches the profile and writes the outcome into the caller's state holders instead of
     * returning it. On failure, currentTier keeps its previous value and only the error text is
     * set.
     */
    suspend fun refreshCurrentTier(
        context: Context,
        currentTier: MutableState<String?>,
        errorText: MutableState<String?>,
        loading: MutableState<Boolean>,
    ) {
        when (val result = ProfileRepository.getProfile(context)) {
            is ProfileResult.Success -> {
                // "free" maps to the empty key; "paid29" is treated as "paid99".
                val tier = when (result.profile.tier) {
                    "free" -> ""
                    "paid29" -> "paid99"
                    else -> result.profile.tier
                }
                // For example, a profile tier of "paid449" is stored unchanged, while "free"
                // becomes the Free key. The stored value then feeds the rank lookups and the
                // current-plan match in PlansScreen.
                currentTier.value = tier
            }
            is ProfileResult.Failure -> errorText.value = "Couldn't load your plan."
        }
        // This runs after either branch, so the first load ends the spinner whether the fetch
        // succeeded or failed. On later refreshes the value is already false.
        loading.value = false
    }
}

@Composable
private fun UsageRow(label: String, value: String) {
    // The label takes all the width left over by the weight, which pushes the value to the right
    // edge of the card.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = BradeniaColors.Muted)
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
    }
}

/**
 * Maps checkout result codes to messages, and both verification codes share one message. Any other
 * code, including an empty one, falls to the last branch, which puts the raw code in parentheses.
 * PlansScreen filters out "payment_cancelled" before calling this, so that branch is not reached
 * from the screen.
 */
internal fun friendlyPaymentError(code: String): String = when (code) {
    "payment_cancelled" -> "Payment cancelled."
    "verification_failed", "signature_mismatch" ->
        "Payment couldn't be verified — contact support if you were charged."
    "downgrade_not_allowed" -> "You're already on this plan or higher."
    "invalid_plan" -> "That plan isn't available right now."
    "payment_state_lost" -> "Something interrupted the payment — please try again."
    "razorpay_order_failed" -> "Couldn't start checkout — try again."
    else -> "Payment didn't go through ($code)."
}
