package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "groups" array as a table; take(19) keeps only the first 19 characters of joinedAt,
 * and a missing keyVersion shows "—".
 */
@Composable
fun ColumnScope.GroupsSection(data: JSONObject) = DataTable(
    headers = listOf("Name", "Role", "Joined", "Key ver"),
    rows = jsonArrayRows(data.optJSONArray("groups")) { g ->
        listOf(
            g.optString("name"),
            g.optString("role"),
            g.optString("joinedAt").take(19),
            g.optString("keyVersion", "—"),
        )
    },
)
