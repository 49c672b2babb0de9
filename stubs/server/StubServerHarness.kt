/*
 * Starts the stand-in server (StubServer) for tests and for the app's start, and points
 * ApiClient at the port it got.
 */
package stubserver

import android.content.Context
import space.bradenia.app.network.ApiClient

object StubServerHarness {

    /** The server started last, if it still runs. */
    @Volatile
    var current: StubServer? = null
        private set

    /** Starts a fresh server on a free port (or [port]) and makes ApiClient use it. */
    fun start(context: Context, port: Int = 0): StubServer {
        stop(context)
        val server = StubServer(port).start()
        ApiClient.setBaseUrl(context, server.baseUrl)
        current = server
        return server
    }

    /** Stops the server started last and drops ApiClient's override. */
    fun stop(context: Context) {
        current?.stop()
        current = null
        ApiClient.setBaseUrl(context, null)
    }
}
