/*
 * Runs InternetSecurityChecker against a probe URL stored in shared preferences and checks the
 * findings, looked up by title. One test points the URL at a local TLS server that answers every
 * request with HTTP 200; the other points it at a port nothing listens on. The companion starts
 * that server once for the class from a PKCS12 file on the classpath, and sets the JVM's default
 * trust store to the same file so the client side accepts the server's certificate. The
 * after-class hook closes the server and clears those properties. ConscryptMode OFF keeps TLS on
 * the JDK's own provider.
 */
package space.bradenia.app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** The checker's probe host is a setting; here it points at a TLS server on this machine, or at a closed port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class InternetSecurityCheckerTest {
    companion object {
        /**
         * Password of both the key store the server loads and the trust store the JVM is told to
         * use; it must match the one the .p12 file was written with.
         */
        private const val PASSWORD = "changeit"
        /**
         * Set once in startProbeServer; the tests read its localPort to build the probe URL.
         */
        private lateinit var server: SSLServerSocket

        @BeforeClass
        @JvmStatic
        fun startProbeServer() {
            // Copied out of the classpath resource into a temp file because the trust-store
            // property takes a file path.
            val p12 = File.createTempFile("netcheck", ".p12").apply {
                writeBytes(InternetSecurityCheckerTest::class.java.getResourceAsStream("/tools/netcheck.p12")!!.readBytes())
            }
            // The device trusts the probe server's certificate.
            System.setProperty("javax.net.ssl.trustStore", p12.absolutePath)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            // The server's key store is the same file the JVM now trusts, so the certificate it
            // presents matches a trusted entry.
            val ks = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
            // Only key managers are given; null trust managers and random fall back to the
            // defaults.
            val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            // Port 0 lets the OS choose a free port.
            server = ctx.serverSocketFactory.createServerSocket(0) as SSLServerSocket
            // The accept loop runs on a daemon thread so it cannot keep the JVM alive. Closing the
            // server in stopProbeServer makes accept throw, which breaks the loop.
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    val s = try { server.accept() as SSLSocket } catch (_: Exception) { break }
                    // One thread per connection, so a client that stalls in the handshake does not
                    // hold up the next one.
                    thread(isDaemon = true) {
                        s.use {
                            try {
                                val reader = it.inputStream.bufferedReader()
                                // Reads the request head up to the empty line or end of stream and
                                // ignores it; every path gets the same reply.
                                while (!reader.readLine().isNullOrEmpty()) { /* request head */ }
                                // Content-Length 2 matches the body "ok". Connection: close tells
                                // the client nothing more comes on this socket, which s.use then
                                // closes.
                                it.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".toByteArray())
                                it.outputStream.flush()
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }

        @AfterClass
        @JvmStatic
        fun stopProbeServer() {
            server.close()
            // Cleared so later classes in this JVM do not read this trust store from the
            // properties.
            listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword").forEach { System.clearProperty(it) }
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun findings(probeUrl: String): Map<String, SecurityFinding> {
        // Gives the active network Wi-Fi transport and internet capability, so the checker runs
        // against a connected network.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // commit writes synchronously, so the run that follows reads the new URL.
        app.getSharedPreferences("bradenia_netsec", Context.MODE_PRIVATE).edit().putString("probe_url", probeUrl).commit()
        // Keys each finding by its title up to " to ", so a title such as "TLS to host" is found
        // as "TLS", while a title without " to " keeps its full text. If two findings share a key,
        // only the last one is kept.
        return runBlocking { InternetSecurityChecker.run(app) }.associateBy { it.title.substringBefore(" to ") }
    }

    @Test
    fun reachableProbeGivesStrongTlsAndAGoodScore() {
        val f = findings("https://127.0.0.1:${server.localPort}/")
        // The detail is the assertion message, so a failure shows the checker's own reason for its
        // TLS severity.
        assertEquals(f["TLS"]!!.detail, SecurityFinding.Severity.OK, f["TLS"]!!.severity)
        assertTrue(f["TLS"]!!.detail.contains("TLSv1.3") || f["TLS"]!!.detail.contains("TLSv1.2"))
        // Only the text before " ·" in the detail is compared.
        assertEquals("HTTP 200", f["HTTPS probe"]!!.detail.substringBefore(" ·"))
        assertEquals(SecurityFinding.Severity.OK, f["Network score"]!!.severity)
    }

    @Test
    fun unreachableProbeRaisesAlertableFindings() {
        // Binding port 0 and closing at once gives a port that was just free and now has no
        // listener, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val f = findings("https://127.0.0.1:$closedPort/")
        listOf("TLS", "HTTPS probe").forEach {
            assertEquals(SecurityFinding.Severity.BAD, f[it]!!.severity)
            assertTrue(f[it]!!.alertable)
        }
        assertTrue(f["Network score"]!!.detail.contains("TCP fail"))
    }
}
