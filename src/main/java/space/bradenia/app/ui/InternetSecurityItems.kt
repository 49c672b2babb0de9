/*
 * Stateless composables, each drawing one row of the network check screen's list from values the
 * caller passes in. Rows that take a nullable value (the banner and the error) return without
 * drawing anything when it is null. The severity of each SecurityFinding drives both the wording
 * of the status summary and the tint of that finding's card.
 */
package space.bradenia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.bradenia.app.ui.theme.BradeniaColors

// Rows of InternetSecurityScreen's list, in the screen's language.

@Composable
internal fun IntroCard() {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Text(
            "Memeriksa jalur internet perangkat ini: jenis koneksi, VPN, server DNS, Private DNS, Wi‑Fi, jabat tangan TLS dan HTTPS, serta skor jaringan.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF374151),
        )
    }
}

@Composable
internal fun InAppBannerItem(banner: String?) {
    // A null banner means there is no warning, so nothing is emitted and the row takes no space.
    if (banner == null) return
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFDECEC))) {
        Column(Modifier.padding(12.dp)) {
            Text("Peringatan jaringan", fontWeight = FontWeight.Bold, color = Color(0xFFB91C1C))
            Text(banner, style = MaterialTheme.typography.bodySmall, color = Color(0xFFB91C1C))
        }
    }
}

@Composable
internal fun StatusItem(running: Boolean, findings: List<SecurityFinding>) {
    // Only BAD findings count as problems; OK and INFO both count as passing.
    val bad = findings.count { it.severity == SecurityFinding.Severity.BAD }
    // Branch order matters: a running check hides any earlier results, and an empty list is caught
    // before the count is checked. With 5 findings of which 2 are BAD, the text reads "2 masalah
    // dari 5 pemeriksaan".
    val text = when {
        running -> "Memeriksa…"
        findings.isEmpty() -> "Belum ada hasil"
        bad == 0 -> "Semua pemeriksaan aman (${findings.size})"
        else -> "$bad masalah dari ${findings.size} pemeriksaan"
    }
    // The text is red only when the check has finished with at least one BAD finding. The running
    // and no-results states also use the success colour.
    Text(text, fontWeight = FontWeight.SemiBold, color = if (!running && bad > 0) Color(0xFFB91C1C) else BradeniaColors.Success)
}

@Composable
internal fun ErrorItem(error: String?) {
    if (error == null) return
    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun FindingRow(finding: SecurityFinding) {
    // This when is an expression over the enum with no else branch, so a new severity value must
    // get a tint here before the code compiles.
    val tint = when (finding.severity) {
        SecurityFinding.Severity.OK -> BradeniaColors.Success
        SecurityFinding.Severity.INFO -> Color(0xFF2563EB)
        SecurityFinding.Severity.BAD -> Color(0xFFB91C1C)
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp)) {
            // The raw enum name (OK, INFO or BAD) is used as the prefix of the title.
            Text("${finding.severity.name} · ${finding.title}", fontWeight = FontWeight.SemiBold, color = tint)
            Text(finding.detail, style = MaterialTheme.typography.bodySmall)
            // The suggestion line appears only when the finding carries a fix.
            finding.fix?.let { Text("Saran: $it", style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280)) }
        }
    }
}

@Composable
internal fun PrivacyFootnote() {
    Text(
        "Pemeriksaan berjalan di perangkat ini; hasilnya tidak dikirim ke mana pun.",
        style = MaterialTheme.typography.labelSmall,
        color = Color(0xFF6B7280),
    )
}
