/*
 * Shows a Compose screen that runs InternetSecurityChecker.run when it opens and again each time
 * the refresh button is pressed, then lists what it found. All screen state is held in remembered
 * Compose variables: the findings, a running flag, an error message and a banner text. runCheck
 * writes these variables, and the LazyColumn and top bar redraw from them. The top bar shows a
 * spinner in place of the refresh button while a run is in progress.
 */
package space.bradenia.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.bradenia.app.ui.theme.BradeniaColors

/**
 * Runs the internet security check on entry and lists its findings.
 * Alertable BAD findings are shown in an in-app banner and also handed to
 * [InternetSecurityChecker.maybeNotifyBad].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InternetSecurityScreen(onBack: () -> Unit) {
    val ctx   = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each successful run replaces the whole list, so rows from earlier runs never pile up.
    var findings     by remember { mutableStateOf<List<SecurityFinding>>(emptyList()) }
    // Only changes what the top bar shows, a spinner or the refresh button. Nothing else reads it.
    var running      by remember { mutableStateOf(false) }
    var error        by remember { mutableStateOf<String?>(null) }
    // Set when an alertable BAD finding is detected. Cleared at the start of each run.
    var inAppBanner  by remember { mutableStateOf<String?>(null) }

    // The permission launcher is registered but not launched here; its result is ignored.
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    // Launches on the composition's coroutine scope, so a run that is still going is cancelled
    // when the screen leaves composition.
    fun runCheck() {
        scope.launch {
            // The error and banner are reset before the checker runs, so a message from the
            // previous run is not shown while this one is in progress.
            running   = true
            error     = null
            inAppBanner = null
            try {
                // The list is assigned only after run returns. The previous findings stay on
                // screen while a refresh is in progress.
                val newFindings = InternetSecurityChecker.run(ctx)
                findings = newFindings

                // A finding must be both BAD and alertable. For example, from BAD alertable "A",
                // BAD non-alertable "B" and BAD alertable "C", the banner reads "A · C".
                val bads = newFindings.filter {
                    it.severity == SecurityFinding.Severity.BAD && it.alertable
                }
                if (bads.isNotEmpty()) {
                    inAppBanner = bads.joinToString(" · ") { it.title }
                    // Gets the full findings list, not only the filtered bads. It is called only
                    // when at least one alertable BAD finding exists.
                    InternetSecurityChecker.maybeNotifyBad(ctx, newFindings)
                }
            } catch (e: Exception) {
                // An exception with no message is shown by its class name, so the ErrorItem
                // still appears.
                error    = e.message ?: e.javaClass.simpleName
                // Clears the list so the previous run's rows are not shown next to the error.
                findings = emptyList()
            }
            // Reached both after success and after a caught exception, so the refresh button comes
            // back either way.
            running = false
        }
    }

    // Initial run when the screen enters composition.
    LaunchedEffect(Unit) { runCheck() }

    // The top bar and the Scaffold body use the same color, so the bar blends into the page.
    val bgColor = BradeniaColors.ChatBg

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Keamanan Internet", fontWeight = FontWeight.Bold)
                        Text(
                            "Analisis DNS · Wi-Fi",
                            style     = MaterialTheme.typography.labelSmall,
                            color     = Color(0xFF6B7280),
                            fontWeight = FontWeight.Normal,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack,
                            contentDescription = "Kembali",
                            tint = Color(0xFF111827))
                    }
                },
                actions = {
                    if (running) {
                        // While this spinner is shown the refresh button is not composed, so the
                        // button cannot start a second run before this one ends.
                        CircularProgressIndicator(
                            modifier    = Modifier.padding(end = 14.dp).size(20.dp),
                            strokeWidth = 2.dp,
                            color       = BradeniaColors.Success,
                        )
                    } else {
                        // "Segarkan" button — triggers a fresh network check.
                        TextButton(onClick = ::runCheck) {
                            // Has no content description because the "Segarkan" text next to it
                            // already labels the button.
                            Icon(
                                Icons.Filled.Refresh,
                                contentDescription = null,
                                tint     = BradeniaColors.Success,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("Segarkan", color = BradeniaColors.Success)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor         = bgColor,
                ),
            )
        },
        containerColor = bgColor,
    ) { pad ->
        LazyColumn(
            modifier            = Modifier.fillMaxSize().padding(pad),
            contentPadding      = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items appear in this order: intro, optional banner, status, optional error, one row
            // per finding, then the footnote.
            item { IntroCard() }

            // In-app banner — shown whenever an alertable BAD finding is detected.
            if (inAppBanner != null) {
                item { InAppBannerItem(banner = inAppBanner) }
            }

            // Receives both the running flag and the current list, so it can show progress or a
            // summary.
            item { StatusItem(running, findings) }
            if (error != null) item { ErrorItem(error) }
            // An empty list adds no rows, so after an error only the status, the error and the
            // footnote remain.
            items(findings) { finding -> FindingRow(finding) }
            item { PrivacyFootnote() }
        }
    }
}
