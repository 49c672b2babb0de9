package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "sessions" array; the device id is cut to 10 characters plus "…", and a missing
 * lastIp shows "—".
 */
@Composable
fun ColumnScope.SessionsSection(data: JSONObject) = DataTable(
    headers = listOf("Device", "IP", "Last seen"),
    rows = jsonArrayRows(data.optJSONArray("sessions")) { s ->
        listOf(
            s.optString("deviceId").take(10) + "…",
            s.optString("lastIp", "—"),
            s.optString("lastSeen").take(19),
        )
    },
)
