package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "devices" array. The id is cut to 12 characters and "…" is appended even when the id
 * is shorter or empty.
 */
@Composable
fun ColumnScope.DevicesSection(data: JSONObject) = DataTable(
    headers = listOf("Label", "Device id", "Last seen"),
    rows = jsonArrayRows(data.optJSONArray("devices")) { d ->
        listOf(
            d.optString("label"),
            d.optString("deviceId").take(12) + "…",
            d.optString("lastSeen").take(19),
        )
    },
)
