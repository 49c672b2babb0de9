/*
 * Shows the signed-in account's own stored data as read-only tables on one scrolling screen.
 * MyDataScreen keeps three pieces of state: loading, error and data. loadMyData fills them through
 * setter lambdas, once when the screen enters composition and again whenever Refresh or Retry is
 * pressed. A when block picks one of four views: a spinner, an error with Retry, "No data", or
 * cards built from the JSONObject. The cards use SectionCard and KeyValueTable, while DataTable
 * and jsonArrayRows are internal helpers for sections whose data is a JSON array.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import space.bradenia.app.data.SessionManager
import space.bradenia.app.network.ApiClient
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * The Material 3 opt-in is needed for TopAppBar. The only input is the back callback, and all data
 * is fetched by the screen itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyDataScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading starts as true, so the first frame shows the spinner before the launched effect has
    // run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JSONObject?>(null) }

    // The Unit key never changes, so the effect runs once each time the screen enters composition.
    // Later loads come only from the Refresh and Retry buttons.
    LaunchedEffect(Unit) {
        loadMyData(context, { loading = it }, { error = it }, { data = it })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privacy & My data") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    TextButton(onClick = {
                        scope.launch { loadMyData(context, { loading = it }, { error = it }, { data = it }) }
                    }) { Text("Refresh") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BradeniaColors.TealBar, titleContentColor = Color.White, actionIconContentColor = Color.White, navigationIconContentColor = Color.White)
            )
        },
        containerColor = BradeniaColors.ChatBg,
    ) { padding ->
        when {
            // Branch order matters. loading comes first, so old content is hidden during a reload.
            // error beats data, so a failed refresh hides data from an earlier success, because
            // loadMyData does not clear data on failure.
            loading -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            error != null -> {
                Column(Modifier.padding(padding).padding(16.dp)) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { scope.launch { loadMyData(context, { loading = it }, { error = it }, { data = it }) } }) {
                        Text("Retry")
                    }
                }
            }
            // This branch is reached when the reply has "ok" true but no "data" object, since
            // optJSONObject then returns null.
            data == null -> Text("No data", modifier = Modifier.padding(padding).padding(16.dp))
            else -> {
                // The previous branch proves data is not null, but a delegated var cannot be
                // smart-cast, so !! is needed.
                val d = data!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The fallback text is shown only when the reply has no "note" key.
                    Text(
                        d.optString("note", "Only your account is shown."),
                        color = BradeniaColors.Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // optString without a fallback gives "" for a missing key, which KeyValueTable
                    // shows as a dash. optBoolean gives false, so a missing flag reads "No" or the
                    // password provider.
                    SectionCard("Identity") {
                        val token = d.optJSONObject("bradeniaToken")
                        // When "bradeniaToken" is absent, the id row shows a dash and binding
                        // reads "Not bound".
                        KeyValueTable(
                            listOf(
                                "Email" to d.optString("email"),
                                "User ID" to d.optString("userId"),
                                "Registered" to d.optString("registeredAt"),
                                "Last sign-in" to d.optString("lastSignInAt"),
                                "Email verified" to if (d.optBoolean("emailVerified")) "Yes" else "No",
                                "Provider" to if (d.optBoolean("isGoogle")) "Google" else "Email / password",
                                "Device token id" to (token?.optString("id") ?: ""),
                                "Device binding" to if (token?.optBoolean("isBound") == true) "Bound" else "Not bound",
                            ),
                        )
                    }

                    SectionCard("Profile & plan") {
                        val plan = d.optJSONObject("plan")
                        val profile = d.optJSONObject("profile")
                        KeyValueTable(
                            listOf(
                                "Plan" to (plan?.optString("plan")?.replace("bradenia_", "")?.replace("_", " ") ?: ""),
                                "Active" to if (plan?.optBoolean("active") == true) "Yes" else "No",
                                "From" to (plan?.optString("from") ?: ""),
                                "To" to (plan?.optString("to") ?: ""),
                                "Avatar URL" to (profile?.optString("avatarUrl") ?: ""),
                                "Cover URL" to (profile?.optString("coverUrl") ?: ""),
                                "Bio" to (profile?.optString("bio") ?: ""),
                            ),
                        )
                    }

                    // If "security" is absent, every switch reads "Off" and the requirement row
                    // shows a dash.
                    SectionCard("Security") {
                        val s = d.optJSONObject("security")
                        KeyValueTable(
                            listOf(
                                "Biometric lock" to if (s?.optBoolean("biometricLock") == true) "On" else "Off",
                                "Email login requires…" to (s?.optString("emailLoginRequires") ?: ""),
                                "Screen lock (client)" to if (s?.optBoolean("screenLock") == true) "On" else "Off",
                                "Called timer enabled" to if (s?.optBoolean("calledTimerEnabled") == true) "On" else "Off",
                            ),
                        )
                    }

                    // optInt gives 0 for a missing or non-numeric key, and the "0" fallback covers
                    // a missing "activity" object. Counts therefore show 0, never a dash.
                    SectionCard("Activity counts") {
                        val a = d.optJSONObject("activity")
                        KeyValueTable(
                            listOf(
                                "Posts (wall)" to (a?.optInt("posts")?.toString() ?: "0"),
                                "Chats" to (a?.optInt("chats")?.toString() ?: "0"),
                                "Groups" to (a?.optInt("groups")?.toString() ?: "0"),
                                "Devices" to (a?.optInt("devices")?.toString() ?: "0"),
                                "Sessions (API)" to (a?.optInt("sessions")?.toString() ?: "0"),
                                "Payments" to (a?.optInt("payments")?.toString() ?: "0"),
                                "Notifications" to (a?.optInt("notifications")?.toString() ?: "0"),
                                "Issue reports" to (a?.optInt("issueReports")?.toString() ?: "0"),
                                "Audit log entries" to (a?.optInt("auditEntries")?.toString() ?: "0"),
                            ),
                        )
                    }

                    // Each table's columns and JSON keys live in its section file.
                    SectionCard("Groups") { GroupsSection(d) }
                    // Each section receives the whole reply object rather than a sub-object.
                    SectionCard("Devices") { DevicesSection(d) }
                    SectionCard("Sessions") { SessionsSection(d) }
                    SectionCard("Payments") { PaymentsSection(d) }

                    // This line bypasses KeyValueTable, so a missing contactEmail leaves "Support:
                    // " with nothing after it instead of a dash.
                    Text(
                        "Support: ${d.optString("contactEmail")}",
                        color = BradeniaColors.Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The spacer leaves room below the last text at the bottom of the scroll.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Results are reported through setters instead of a return value, so the same function can drive
 * the screen's state from both the effect and the button coroutines.
 */
private suspend fun loadMyData(
    context: android.content.Context,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setData: (JSONObject?) -> Unit,
) {
    // The old error is cleared before the request, but data is kept. On success it is replaced; on
    // failure the error branch hides it.
    setLoading(true)
    setError(null)
    val token = SessionManager.getToken(context)
    // Without a stored token, no network call is made and the user sees "Not logged in".
    if (token == null) {
        setError("Not logged in")
        setLoading(false)
        return
    }
    try {
        // A reply whose "ok" is missing or false counts as failure. Its "error" string is shown,
        // or "Could not load" if there is none.
        val r = ApiClient.call("getMyData", emptyMap(), token)
        if (r.optBoolean("ok")) setData(r.optJSONObject("data"))
        else setError(r.optString("error", "Could not load"))
    } catch (e: Exception) {
        // Any exception from the call becomes the message; if the exception has no message,
        // "error" is shown.
        setError(e.message ?: "error")
    }
    // This line is reached after success, server failure and caught exceptions alike, so the
    // spinner always ends unless the early return above was taken.
    setLoading(false)
}

/**
 * The content lambda has ColumnScope as its receiver, so whatever a section emits stacks under the
 * title with 8dp gaps.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = BradeniaColors.TextPrimary,
            )
            content()
        }
    }
}

@Composable
private fun KeyValueTable(pairs: List<Pair<String, String>>) {
    // Zero spacing makes the rows touch, so the alternating backgrounds form continuous stripes.
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        pairs.forEachIndexed { index, (k, v) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (index % 2 == 0) Color(0xFFF8FAFC) else Color.White)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 0.42/0.58 weights split the row width between label and value, and long
                // values wrap inside their share.
                Text(
                    k,
                    Modifier.weight(0.42f),
                    style = MaterialTheme.typography.bodySmall,
                    color = BradeniaColors.Muted,
                )
                Text(
                    v.ifBlank { "—" },
                    Modifier.weight(0.58f),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Every header and cell is a fixed 120dp wide, so columns line up by position alone. For example,
 * four columns are 480dp plus 16dp of padding, which is why the table scrolls sideways. A row with
 * fewer cells than headers leaves its trailing columns blank.
 */
@Composable
internal fun DataTable(headers: List<String>, rows: List<List<String>>) {
    // With no rows, only "None" is drawn and the headers are skipped.
    if (rows.isEmpty()) {
        Text("None", color = BradeniaColors.Muted, style = MaterialTheme.typography.bodySmall)
        return
    }
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        Row(
            Modifier
                .background(BradeniaColors.TealBar.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            headers.forEach { h ->
                Text(
                    h,
                    Modifier.width(120.dp),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The rows use the same tint-then-white striping as KeyValueTable.
        rows.forEachIndexed { index, row ->
            Row(
                Modifier
                    .background(if (index % 2 == 0) Color(0xFFF8FAFC) else Color.White)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Blank cells become a dash, just as blank values do in KeyValueTable.
                row.forEach { cell ->
                    Text(
                        cell.ifBlank { "—" },
                        Modifier.width(120.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Each array element is turned into one row of cells by the caller's mapper. A null or empty array
 * gives an empty list, which DataTable then shows as "None".
 */
internal fun jsonArrayRows(arr: org.json.JSONArray?, map: (org.json.JSONObject) -> List<String>): List<List<String>> {
    if (arr == null || arr.length() == 0) return emptyList()
    // getJSONObject throws JSONException for any element that is not an object, so every element
    // must be a JSON object.
    return (0 until arr.length()).map { map(arr.getJSONObject(it)) }
}
