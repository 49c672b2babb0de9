/*
 * Stand-in server actions for the tools area: the device's push token (saveFcmToken), a test
 * push to the caller's registered devices (testPush), and the realtime channel settings
 * (getRealtimeChannel). The realtime address it hands out is this server's own, on this machine,
 * where StubRealtime serves the socket.
 * Pushes are recorded in memory ([ToolsState.pushes]); no push service is reached.
 */
package stubserver

object ToolsActions : StubActions {

    /** One push the server would have sent: to which token, of which kind. */
    class Push(val userId: String, val fcmToken: String, val kind: String, val at: Long)

    class ToolsState {
        /** User id → (device id → push token). */
        val fcmTokens = HashMap<String, LinkedHashMap<String, String>>()
        val pushes = ArrayList<Push>()
    }

    fun StubState.tools() = area("Tools") { ToolsState() }

    /** The realtime service key the stand-in hands out (the app wants at least 20 characters). */
    private const val REALTIME_KEY = "stub-realtime-anon-key-local"

    override fun register(routes: Routes) {
        routes.signedIn("saveFcmToken") { call, me ->
            val deviceId = call.string("deviceId")
            val token = call.string("fcmToken")
            if (deviceId.isBlank() || token.isBlank()) return@signedIn fail("missing_fields")
            call.state.tools().fcmTokens.getOrPut(me.id) { LinkedHashMap() }[deviceId] = token
            ok()
        }

        routes.signedIn("testPush") { call, me ->
            val tokens = call.state.tools().fcmTokens[me.id]?.values?.toList().orEmpty()
            if (tokens.isEmpty()) return@signedIn fail("no_fcm_token")
            val kind = call.string("kind").ifBlank { "message" }
            tokens.forEach { call.state.tools().pushes += Push(me.id, it, kind, call.state.now()) }
            ok("sent" to tokens.size)
        }

        routes.signedIn("getRealtimeChannel") { call, me ->
            ok(
                "channel" to call.server.channelOf(me),
                "supabaseUrl" to call.server.address,
                "supabaseAnonKey" to REALTIME_KEY,
            )
        }
    }
}
