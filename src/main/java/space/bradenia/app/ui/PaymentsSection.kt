package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "payments" array of getMyData; the amount is the server's display text.
 */
@Composable
fun ColumnScope.PaymentsSection(data: JSONObject) = DataTable(
    headers = listOf("Period", "Plan", "Status", "Amount", "Created"),
    rows = jsonArrayRows(data.optJSONArray("payments")) { p ->
        listOf(
            p.optString("month"),
            p.optString("plan"),
            p.optString("status"),
            p.optString("amount"),
            p.optString("createdAt"),
        )
    },
)
