package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "devices" array of getMyData: label, last and first seen, app version.
 */
@Composable
fun ColumnScope.DevicesSection(data: JSONObject) = DataTable(
    headers = listOf("Label", "Last seen", "First seen", "Version"),
    rows = jsonArrayRows(data.optJSONArray("devices")) { d ->
        listOf(d.optString("label"), d.optString("lastSeen"), d.optString("firstSeen"), d.optString("appVersion"))
    },
)
