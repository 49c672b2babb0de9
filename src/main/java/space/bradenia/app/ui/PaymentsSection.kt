package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Integer division drops paise, so amountPaise 12999 shows "₹129"; a missing amount shows "₹0".
 * Timestamps keep their first 19 characters.
 */
@Composable
fun ColumnScope.PaymentsSection(data: JSONObject) = DataTable(
    headers = listOf("Plan", "Amount", "Status", "When"),
    rows = jsonArrayRows(data.optJSONArray("payments")) { p ->
        listOf(
            p.optString("plan"),
            "₹" + (p.optInt("amountPaise", 0) / 100),
            p.optString("status"),
            p.optString("createdAt").take(19),
        )
    },
)
