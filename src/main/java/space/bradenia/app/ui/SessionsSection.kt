package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "sessions" array of getMyData; a session without a device label shows its device.
 */
@Composable
fun ColumnScope.SessionsSection(data: JSONObject) = DataTable(
    headers = listOf("Label", "Last active", "Source"),
    rows = jsonArrayRows(data.optJSONArray("sessions")) { s ->
        listOf(
            s.optString("deviceLabel").ifBlank { s.optString("device") },
            s.optString("lastActive"),
            s.optString("source"),
        )
    },
)
