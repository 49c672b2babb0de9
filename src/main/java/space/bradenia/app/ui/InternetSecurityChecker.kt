/*
 * Checks the device's active network from the app side and returns an ordered list of
 * SecurityFinding entries. run reads the connectivity state, link properties, Private DNS settings
 * and Wi‑Fi name. It then contacts the probe host three times: a raw TLS handshake in probeTls, an
 * HTTPS GET in probeHttps, and a timed DNS lookup plus TCP connect in computeNetworkScore, which
 * turns the timings into a 0–100 score and a letter grade. A caller can pass the findings to
 * maybeNotifyBad. That method posts one notification for alertable BAD findings and stores its
 * last signature and time in the same preferences file that holds the probe address override.
 */
package space.bradenia.app.ui

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradenia.app.R
import space.bradenia.app.notifications.NotificationChannels
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * App-side internet path validation: TLS + HTTPS to [PROBE_URL], VPN transport detection,
 * DNS / private DNS hints, and a lightweight network score. No third-party servers beyond the
 * probe host. The probe address is a setting: the `netcheck_probe_url` string resource,
 * overridden by the `probe_url` entry of the `bradenia_netsec` preferences.
 */
object InternetSecurityChecker {

    /**
     * Result of computeNetworkScore. The score is clamped to 0..100, the grade is one of A, B, C,
     * D or F, and the notes hold entries such as "DNS 42ms" or "TCP fail" in the order they were
     * measured.
     */
    data class NetworkScore(val score: Int, val grade: String, val notes: List<String>)

    /**
     * Key in the PREFS file whose value, when present, replaces the string resource in probeUrl.
     */
    private const val KEY_PROBE_URL = "probe_url"

    /** The probe address: the preference override, else the string resource. */
    fun probeUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROBE_URL, null)
            ?: context.getString(R.string.netcheck_probe_url)

    /**
     * Runs on the IO dispatcher because it does blocking socket, DNS and HTTPS work. Findings are
     * appended in a fixed order: transport, VPN, internet/validation, DNS, Private DNS, Wi‑Fi,
     * TLS, HTTPS, score, then the protocol summary. Later UI or notification code sees them in
     * that order.
     */
    suspend fun run(context: Context): List<SecurityFinding> = withContext(Dispatchers.IO) {
        val out = mutableListOf<SecurityFinding>()
        // activeNetwork can be null when the device is offline, and capabilities can be null for a
        // network that has just gone away; either case takes the early return below.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val caps = net?.let { cm.getNetworkCapabilities(it) }

        if (net == null || caps == null) {
            out.add(
                SecurityFinding(
                    "No active network",
                    "This device is offline or the connection is not ready.",
                    SecurityFinding.Severity.BAD,
                    "Turn on Wi‑Fi or mobile data, then run the check again.",
                    alertable = true,
                ),
            )
            // With no usable network, the probes are skipped entirely, so the list holds only this
            // one alertable BAD finding.
            return@withContext out
        }

        // Any failure reading link properties becomes null. A null lp later suppresses the DNS
        // servers finding and the route count in detectVpnDetails.
        val lp = try {
            cm.getLinkProperties(net)
        } catch (_: Exception) {
            null
        }

        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val cell = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val vpnTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val eth = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val notMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // This flag is true when the network has NET_CAPABILITY_NOT_RESTRICTED, so the " ·
        // restricted" suffix below is added only when that capability is missing.
        val restricted = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

        // Only one kind is shown, chosen in this priority: a network reporting both Wi‑Fi and
        // cellular transports is labelled Wi‑Fi.
        val kind = when {
            wifi -> "Wi‑Fi"
            cell -> "Cellular"
            eth -> "Ethernet"
            else -> "Other"
        }
        val sub = buildString {
            append(kind)
            if (vpnTransport) append(" · VPN path active")
            if (notMetered) append(" · unmetered")
            if (!restricted) append(" · restricted")
        }
        // The transport finding is always OK; it only describes the path. The positional arguments
        // are title, detail, severity, fix and alertable.
        out.add(
            SecurityFinding(
                "Transport",
                sub,
                SecurityFinding.Severity.OK,
                null,
                false,
            ),
        )

        if (vpnTransport) {
            out.add(
                SecurityFinding(
                    "VPN",
                    detectVpnDetails(lp),
                    SecurityFinding.Severity.OK,
                    null,
                    false,
                ),
            )
        } else {
            out.add(
                SecurityFinding(
                    "VPN",
                    "No VPN transport on active network (normal).",
                    SecurityFinding.Severity.INFO,
                    null,
                    false,
                ),
            )
        }

        // The three branches are exclusive. A missing internet capability is the only BAD,
        // alertable case. A network that has internet but is not yet validated gets INFO, and only
        // a validated one gets OK.
        if (!internet) {
            out.add(
                SecurityFinding(
                    "Internet capability",
                    "Network reports no internet capability.",
                    SecurityFinding.Severity.BAD,
                    "Switch network or toggle airplane mode, then recheck.",
                    alertable = true,
                ),
            )
        } else if (!validated) {
            out.add(
                SecurityFinding(
                    "Path not validated yet",
                    "Android has not finished validating this path (captive portal or fresh connect).",
                    SecurityFinding.Severity.INFO,
                    "Open a browser once or wait a few seconds, then recheck.",
                    alertable = false,
                ),
            )
        } else {
            out.add(
                SecurityFinding(
                    "Path validation",
                    "Validated internet path",
                    SecurityFinding.Severity.OK,
                    null,
                    false,
                ),
            )
        }

        // Addresses with no host string are dropped. At most six are shown; for example, eight
        // servers yield a comma list of the first six. An empty result adds no finding.
        val dns = lp?.dnsServers?.mapNotNull { it.hostAddress }.orEmpty()
        if (dns.isNotEmpty()) {
            out.add(
                SecurityFinding(
                    "DNS servers",
                    dns.take(6).joinToString(", "),
                    SecurityFinding.Severity.OK,
                    null,
                    false,
                ),
            )
        }

        // Private DNS keys are read only on API 28 and later. Any exception from the settings read
        // is swallowed, so no Private DNS finding is added in that case.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            try {
                val mode = Settings.Global.getString(context.contentResolver, "private_dns_mode")
                val spec = Settings.Global.getString(context.contentResolver, "private_dns_specifier")
                // Maps the raw mode to a label. "hostname" shows the configured specifier, or the
                // word "hostname" when none is stored. A null mode shows "Unknown", and any other
                // value is shown as is.
                val label = when (mode) {
                    "off" -> "Off"
                    "opportunistic" -> "Automatic (opportunistic)"
                    "hostname" ->
                        "Strict · ${spec ?: "hostname"}"
                    null -> "Unknown"
                    else -> mode
                }
                out.add(
                    SecurityFinding(
                        "Private DNS",
                        label,
                        SecurityFinding.Severity.OK,
                        null,
                        false,
                    ),
                )
            } catch (_: Exception) {
            }
        }

        if (wifi) {
            try {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                val info = wm.connectionInfo
                // The platform reports the SSID wrapped in double quotes, so they are trimmed. The
                // "<unknown ssid>" placeholder and blank names produce no Wi‑Fi finding.
                val ssid = info?.ssid?.trim('"')
                if (!ssid.isNullOrBlank() && ssid != "<unknown ssid>") {
                    out.add(
                        SecurityFinding(
                            "Wi‑Fi",
                            "Connected · $ssid",
                            SecurityFinding.Severity.OK,
                            null,
                            false,
                        ),
                    )
                }
            } catch (_: Exception) {
            }
        }

        val probeUrl = probeUrl(context)
        val probe = URL(probeUrl)
        val probePort = if (probe.port > 0) probe.port else 443
        out.add(probeTls(probe.host, probePort))
        out.add(probeHttps(probeUrl))

        // The score does its own DNS lookup and TCP connect, separate from the TLS and HTTPS
        // probes above. For example, DNS at 200 ms (−5) and TCP at 500 ms (−12) give 83, grade B,
        // severity OK. A score of 25 is BAD and alertable because it is under 30.
        val ns = computeNetworkScore(probe.host, probePort)
        val scoreSev = when {
            ns.score >= 60 -> SecurityFinding.Severity.OK
            ns.score >= 40 -> SecurityFinding.Severity.INFO
            else -> SecurityFinding.Severity.BAD
        }
        out.add(
            SecurityFinding(
                title = "Network score",
                detail = "${ns.score}/100 · grade ${ns.grade}" +
                    if (ns.notes.isNotEmpty()) " · ${ns.notes.joinToString("; ")}" else "",
                severity = scoreSev,
                fix = if (ns.score < 60) "Try a different network or check VPN exit latency." else null,
                alertable = ns.score < 30,
            ),
        )

        // A fixed informational line, always last, listing what the checks above cover.
        out.add(
            SecurityFinding(
                "Protocols checked",
                "TCP/443 · TLS handshake · HTTPS GET · DNS · VPN transport · Private DNS",
                SecurityFinding.Severity.INFO,
                null,
                false,
            ),
        )

        out
    }

    /**
     * Builds one " · " joined description that always starts with the "treated as normal" note. Up
     * interfaces are matched by name prefix or a "vpn" substring. The type guess checks wg before
     * tun before ppp, so interfaces tun0 and wg0 together are reported as WireGuard-style. A lone
     * utun0 falls to the generic label because it does not start with "tun".
     */
    internal fun detectVpnDetails(lp: LinkProperties?): String {
        val parts = mutableListOf<String>()
        parts.add("VPN transport present (treated as normal)")
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            val vpnIf = ifaces.filter { ni ->
                val n = ni.name.lowercase(Locale.ROOT)
                ni.isUp && (n.startsWith("tun") || n.startsWith("ppp") || n.startsWith("wg") ||
                    n.startsWith("utun") || n.contains("vpn") || n.startsWith("tap"))
            }
            if (vpnIf.isNotEmpty()) {
                parts.add("Interfaces: " + vpnIf.joinToString { it.name })
                val t = when {
                    vpnIf.any { it.name.startsWith("wg") } -> "Likely WireGuard-style interface"
                    vpnIf.any { it.name.startsWith("tun") } -> "Likely userspace VPN (OpenVPN / WireGuard / similar TUN)"
                    vpnIf.any { it.name.startsWith("ppp") } -> "Likely PPTP/L2TP-style PPP"
                    else -> "Generic VPN interface"
                }
                parts.add(t)
            }
        } catch (_: Exception) {
        }
        // The route count comes from the active network's link properties and is added only when
        // at least one route exists. Errors in either block just leave that part out.
        try {
            if (lp != null && lp.routes.isNotEmpty()) {
                parts.add("Routes on path: ${lp.routes.size}")
            }
        } catch (_: Exception) {
        }
        return parts.joinToString(" · ")
    }

    /**
     * Opens a TLS socket directly to host:port with the default JSSE key and trust managers,
     * because init is given nulls. There is an 8 s connect timeout and an 8 s read timeout for the
     * handshake. Any connect, handshake or certificate-chain failure lands in the catch and
     * becomes an alertable BAD finding whose detail is the exception message.
     */
    internal fun probeTls(host: String, port: Int): SecurityFinding {
        return try {
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, null, null)
            val sock = ctx.socketFactory.createSocket() as SSLSocket
            sock.soTimeout = 8000
            sock.connect(InetSocketAddress(host, port), 8000)
            sock.startHandshake()
            val session = sock.session
            val proto = session.protocol ?: "?"
            val cipher = session.cipherSuite ?: "?"
            val certs = session.peerCertificates
            // The subject DN of the first peer certificate is cut to 80 characters. A non-X.509
            // certificate or any error simply omits it from the detail.
            val cn = try {
                (certs?.firstOrNull() as? X509Certificate)?.subjectX500Principal?.name?.take(80)
            } catch (_: Exception) {
                null
            }
            sock.close()
            // Only protocol strings containing TLSv1.2 or TLSv1.3 count as strong. Anything else,
            // such as "TLSv1.1" or the "?" fallback, is marked BAD and alertable with a fix text.
            val strongProto = proto.contains("TLSv1.3") || proto.contains("TLSv1.2")
            SecurityFinding(
                "TLS to $host",
                "Protocol $proto · $cipher" + cn?.let { " · $it" }.orEmpty(),
                if (strongProto) SecurityFinding.Severity.OK else SecurityFinding.Severity.BAD,
                if (!strongProto) {
                    "Server negotiated outdated TLS. Avoid this path for sensitive traffic."
                } else {
                    null
                },
                alertable = !strongProto,
            )
        } catch (e: Exception) {
            SecurityFinding(
                "TLS to $host",
                "Handshake failed: ${e.message}",
                SecurityFinding.Severity.BAD,
                "Check VPN, firewall, or DNS; try another network.",
                alertable = true,
            )
        }
    }

    /**
     * Performs one GET with 8 s connect and read timeouts. A 200–399 response is OK, and any other
     * code is INFO and never alertable. A plain http address fails the HttpsURLConnection cast,
     * and that failure, like a network error, becomes an alertable BAD finding.
     */
    internal fun probeHttps(url: String): SecurityFinding {
        return try {
            val u = URL(url)
            val conn = u.openConnection() as HttpsURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            val code = conn.responseCode
            val cs: String? = try {
                conn.cipherSuite
            } catch (_: Exception) {
                null
            }
            conn.disconnect()
            SecurityFinding(
                "HTTPS probe",
                "HTTP $code" + cs?.let { " · $it" }.orEmpty(),
                if (code in 200..399) SecurityFinding.Severity.OK else SecurityFinding.Severity.INFO,
                null,
                alertable = false,
            )
        } catch (e: Exception) {
            SecurityFinding(
                "HTTPS probe",
                "Failed: ${e.message}",
                SecurityFinding.Severity.BAD,
                "Network may be blocked or DNS failed.",
                alertable = true,
            )
        }
    }

    /**
     * Starts at 100 and subtracts penalties. A DNS failure costs 40 and a TCP failure costs 35.
     * Slow timings cost 5, 12 or 25 at the thresholds below. The connect time includes the address
     * resolution done by InetSocketAddress, so failed DNS usually fails TCP too: 100 − 40 − 35 =
     * 25, grade F.
     */
    internal fun computeNetworkScore(host: String, port: Int = 443): NetworkScore {
        val notes = mutableListOf<String>()
        var score = 100
        var dnsMs = -1
        var tcpMs = -1
        try {
            val t0 = System.nanoTime()
            InetAddress.getByName(host)
            dnsMs = ((System.nanoTime() - t0) / 1_000_000L).toInt()
        } catch (_: Exception) {
            notes.add("DNS fail")
            score -= 40
        }
        // dnsMs stays −1 only when the lookup threw, so a failed lookup gets the flat 40-point
        // penalty and no timing penalty.
        if (dnsMs >= 0) {
            notes.add("DNS ${dnsMs}ms")
            when {
                dnsMs > 800 -> score -= 25
                dnsMs > 300 -> score -= 12
                dnsMs > 150 -> score -= 5
            }
        }
        try {
            val t0 = System.nanoTime()
            val s = Socket()
            s.connect(InetSocketAddress(host, port), 8000)
            s.close()
            tcpMs = ((System.nanoTime() - t0) / 1_000_000L).toInt()
        } catch (_: Exception) {
            notes.add("TCP fail")
            score -= 35
        }
        if (tcpMs >= 0) {
            notes.add("TCP ${tcpMs}ms")
            when {
                tcpMs > 1000 -> score -= 25
                tcpMs > 400 -> score -= 12
                tcpMs > 200 -> score -= 5
            }
        }
        // Deductions total at most 75 (DNS fail -40 plus TCP fail -35), so the clamp only guards
        // the 0..100 range of the grade table.
        score = score.coerceIn(0, 100)
        // Grade bands: 90+ A, 75–89 B, 60–74 C, 40–59 D, below 40 F. The C boundary at 60 matches
        // the OK cutoff run applies to the score.
        val grade = when {
            score >= 90 -> "A"
            score >= 75 -> "B"
            score >= 60 -> "C"
            score >= 40 -> "D"
            else -> "F"
        }
        return NetworkScore(score, grade, notes)
    }

    private const val KEY_LAST_ALERT = "last_alert_sig"
    private const val KEY_LAST_ALERT_MS = "last_alert_ms"
    /**
     * One preferences file holds both the probe URL override and the alert cooldown state below.
     */
    private const val PREFS = "bradenia_netsec"
    /**
     * Six hours, that is 21,600,000 ms.
     */
    private const val ALERT_COOLDOWN_MS = 6L * 60 * 60 * 1000

    /**
     * Notifies only about findings that are both BAD and alertable. The signature is their titles
     * joined by "|". The same signature is suppressed for six hours after the last alert, while
     * any different set notifies at once. For example, "TLS to host" alone and then "TLS to
     * host|HTTPS probe" both alert. The default lastMs of 0 lets the first alert through.
     */
    fun maybeNotifyBad(context: Context, findings: List<SecurityFinding>) {
        val bads = findings.filter {
            it.severity == SecurityFinding.Severity.BAD && it.alertable
        }
        if (bads.isEmpty()) return
        val sig = bads.joinToString("|") { it.title }
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = sp.getString(KEY_LAST_ALERT, null)
        val lastMs = sp.getLong(KEY_LAST_ALERT_MS, 0L)
        val now = System.currentTimeMillis()
        if (sig == last && now - lastMs < ALERT_COOLDOWN_MS) return
        // The signature and time are saved before posting, so a failed post still starts the
        // cooldown.
        sp.edit().putString(KEY_LAST_ALERT, sig).putLong(KEY_LAST_ALERT_MS, now).apply()
        try {
            NotificationChannels.createAll(context)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val title = "Network path issue"
            val text = bads.joinToString(" · ") { it.title }
            val n = NotificationCompat.Builder(context, NotificationChannels.MESSAGES)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(bads.joinToString("\n") { "${it.title}: ${it.detail}" }))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
            // The fixed id means each new alert replaces the previous notification rather than
            // stacking. Any posting error is swallowed.
            nm.notify(9101, n)
        } catch (_: Exception) {
        }
    }
}
