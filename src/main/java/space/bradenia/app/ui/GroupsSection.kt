package space.bradenia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Renders the "groups" array of getMyData: name, role and join code.
 */
@Composable
fun ColumnScope.GroupsSection(data: JSONObject) = DataTable(
    headers = listOf("Name", "Role", "Code"),
    rows = jsonArrayRows(data.optJSONArray("groups")) { g ->
        listOf(g.optString("name"), g.optString("role"), g.optString("code"))
    },
)
