/*
 * Stand-in for the app's backend server (its action endpoint, its file storage, its mail
 * service and its realtime service, see StubRealtime.kt), which can't be had here. It answers
 * the same request shape ApiClient sends: POST <base>/api with a JSON body
 * {"action": <name>, <params>...} and the session token as "Authorization: Bearer <token>";
 * the reply is a JSON object with "ok" and, on failure, "error".
 * State (users, sessions, one-time codes, files, each area's records) lives in memory for the
 * life of the server. One-time codes that a real server would e-mail are printed to its log
 * (and kept in [StubState.mail] for tests).
 *
 * How the actions are laid out (follow this when adding an area):
 *  - Each area keeps its actions in its own file `stubs/server/<Area>Actions.kt`, holding
 *    `object <Area>Actions : StubActions { override fun register(routes: Routes) { ... } }`.
 *  - Inside register: `routes.open("name") { call -> ... }` for actions without a session,
 *    `routes.signedIn("name") { call, me -> ... }` for actions that need one (a missing or unknown
 *    token is answered with error "auth_invalid" before the handler runs).
 *    Answer with `ok("key" to value, ...)` or `fail("error_code")`.
 *  - Request values: `call.params` (the JSON body without "action"), `call.string("key")` etc.
 *  - An area's own records: `call.state.area("Chats") { ChatsState() }` gives one instance per
 *    server; users, sessions, codes and files are shared in [StubState].
 *  - The areas are found by name from [AREAS]; add your area's name there if it isn't listed.
 *  - Handlers run one at a time (the server holds one lock while an action runs).
 *  - An action that relays something to a user also nudges them on their realtime channel:
 *    `call.server.nudge(user, "kind", "key" to value, ...)`.
 *
 * Starting it: `StubServer().start()` (port 0 = any free port, or `StubServer(8787)`), then
 * `baseUrl` is the address for ApiClient. `StubServerHarness.start(context)` does both for tests
 * and the app start. `main` runs it on its own (port from the first argument, default 8787).
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

/** Area names: each is `stubserver.<Name>Actions` in `stubs/server/<Name>Actions.kt`. */
private val AREAS = listOf(
    "Session", "Profile", "Social", // server helper: accounts, profile, people
    "Storage", "Accounts", "Chats", "Groups", "Calls", "Tools",
)

/** What an area file implements (see the header comment). */
interface StubActions {
    fun register(routes: Routes)
}

/** The action table the areas fill. */
class Routes {
    internal val handlers = HashMap<String, (ActionCall) -> JSONObject>()
    internal val myDataParts = ArrayList<(StubUser, JSONObject) -> Unit>()

    /** An action anyone may call. */
    fun open(action: String, handler: (ActionCall) -> JSONObject) {
        check(handlers.put(action, handler) == null) { "action $action registered twice" }
    }

    /** An action that needs a valid session; [handler] gets the caller's account. */
    fun signedIn(action: String, handler: (ActionCall, StubUser) -> JSONObject) = open(action) { call ->
        val me = call.user
        if (me == null) fail("auth_invalid") else handler(call, me)
    }

    /**
     * Adds an area's part to the getMyData answer: e.g. put its "groups"/"devices"/"payments"
     * array and its count into the "activity" object the answer already holds.
     */
    fun myData(part: (StubUser, JSONObject) -> Unit) {
        myDataParts += part
    }
}

/** One request: its action, its values and the caller's session. */
class ActionCall(
    val server: StubServer,
    val action: String,
    val params: JSONObject,
    val token: String?,
) {
    val state: StubState get() = server.state
    val session: StubSession? get() = token?.let { state.sessions[it] }
    val user: StubUser? get() = session?.let { state.users[it.userId] }

    fun string(key: String): String = params.optString(key, "").let { if (params.isNull(key)) "" else it }
    fun bool(key: String, default: Boolean = false): Boolean = params.optBoolean(key, default)
    fun int(key: String, default: Int = 0): Int = params.optInt(key, default)
    fun long(key: String, default: Long = 0L): Long = params.optLong(key, default)
}

fun ok(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().put("ok", true).apply {
    for ((key, value) in pairs) put(key, value ?: JSONObject.NULL)
}

fun fail(error: String): JSONObject = JSONObject().put("ok", false).put("error", error)

class StubUser(
    val id: String,
    var email: String,
    var passwordHash: String,
    var name: String,
    var country: String,
    val createdAt: Long,
) {
    var username: String? = null
    var displayName: String = name
    var avatar: String = "letter"
    /** Storage path of the profile photo, or null. */
    var avatarPhotoPath: String? = null
    var discoverable: Boolean = false
    var retain: Boolean = false
    var tier: String = "free"
    /** Public identity key (JWK JSON string) and the passphrase-wrapped full key. */
    var publicKeyJwk: String? = null
    var wrappedKey: String? = null
    var lastSignInAt: Long = 0L
}

class StubSession(val token: String, val userId: String, val deviceId: String, val createdAt: Long) {
    var lastActiveAt: Long = createdAt
}

/** A code sent by "mail": for signup (with the pending account's form) or for login. */
class OneTimeCode(val code: String, val expiresAt: Long, val signup: JSONObject? = null) {
    var attempts: Int = 0
}

class StoredFile(val bytes: ByteArray, val mimeType: String, val ownerId: String?)

class StubState {
    /** Tests may move the clock (e.g. to let a code expire). */
    var clock: () -> Long = System::currentTimeMillis
    fun now(): Long = clock()

    val users = LinkedHashMap<String, StubUser>()
    val sessions = LinkedHashMap<String, StubSession>()
    /** Keyed by "<purpose>:<email>", purpose "signup" or "login". */
    val codes = HashMap<String, OneTimeCode>()
    /** Captcha token → (expected answer, expiry time). */
    val captchas = HashMap<String, Pair<String, Long>>()
    /** Every mail the server would have sent, oldest first: (address, text). */
    val mail = ArrayList<Pair<String, String>>()
    val files = HashMap<String, StoredFile>()
    /** Upload token → storage path it allows one PUT to. */
    val uploadGrants = HashMap<String, String>()
    /** Payment orders a test has marked paid (the billing stand-in never pays by itself). */
    val paidOrders = HashSet<String>()
    private val areas = HashMap<String, Any>()

    private val random = SecureRandom()

    fun userByEmail(email: String): StubUser? = users.values.firstOrNull { it.email == email }
    fun userByUsername(username: String): StubUser? =
        users.values.firstOrNull { it.username != null && it.username == username.trim().lowercase() }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(name: String, create: () -> T): T = areas.getOrPut(name, create) as T

    fun randomId(bytes: Int = 16): String {
        val raw = ByteArray(bytes).also { random.nextBytes(it) }
        return raw.joinToString("") { "%02x".format(it) }
    }

    fun randomDigits(count: Int): String = (1..count).map { random.nextInt(10) }.joinToString("")

    fun randomInt(bound: Int): Int = random.nextInt(bound)

    fun hashPassword(password: String, salt: String = randomId(8)): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray())
        return salt + ":" + digest.joinToString("") { "%02x".format(it) }
    }

    fun passwordMatches(password: String, stored: String): Boolean =
        hashPassword(password, stored.substringBefore(':')) == stored

    fun newSession(user: StubUser, deviceId: String): StubSession {
        val session = StubSession(randomId(24), user.id, deviceId, now())
        sessions[session.token] = session
        user.lastSignInAt = session.createdAt
        return session
    }

    /** The mail stand-in: prints what would have been sent. */
    fun sendMail(address: String, text: String) {
        mail += address to text
        println("[stub-server] mail to $address: $text")
    }

    /** The last one-time code mailed to [email] (for tests). */
    fun lastCodeFor(email: String): String? =
        mail.lastOrNull { it.first == email.trim().lowercase() }?.second?.filter { it.isDigit() }

    /** Billing hook: only a test's own call makes an order count as paid. */
    fun markOrderPaid(orderId: String) {
        paidOrders += orderId
    }
}

class StubServer(private val requestedPort: Int = 0) {
    val state = StubState()
    private val routes = Routes()
    private var http: HttpServer? = null
    /** Listens on the port: serves the realtime socket and passes the rest to [http]. */
    private var door: StubRealtime? = null

    init {
        for (name in AREAS) {
            val area = try {
                Class.forName("stubserver.${name}Actions").getField("INSTANCE").get(null) as StubActions
            } catch (e: ClassNotFoundException) {
                continue
            }
            area.register(routes)
        }
    }

    val port: Int get() = door?.port ?: error("server not started")
    val address: String get() = "http://127.0.0.1:$port"
    /** The address ApiClient posts to. */
    val baseUrl: String get() = "$address/api"

    /** Where a stored file is served from (profile photos, media). */
    fun fileUrl(path: String): String = "$address/storage/$path"

    /** A one-time upload address for [path]: a PUT with "Authorization: Bearer <token>". */
    fun uploadGrant(path: String): Pair<String, String> {
        val token = state.randomId()
        state.uploadGrants[token] = path
        return fileUrl(path) to token
    }

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api") { exchange -> exchange.serve { handleAction(it) } }
        server.createContext("/storage/") { exchange -> exchange.serve { handleFile(it) } }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.start()
        http = server
        door = StubRealtime(requestedPort, server.address.port)
        println("[stub-server] listening on $baseUrl")
        return this
    }

    fun stop() {
        door?.stop()
        door = null
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    /** [user]'s realtime channel, as getRealtimeChannel hands it out. */
    fun channelOf(user: StubUser): String = "user:${user.username ?: user.id}"

    /** Broadcasts a realtime nudge [kind] with [payload] on [user]'s channel. */
    fun nudge(user: StubUser, kind: String, vararg payload: Pair<String, Any?>) {
        door?.broadcast(channelOf(user), kind, JSONObject().apply { for ((key, value) in payload) put(key, value) })
    }

    /** Runs one action as the HTTP endpoint would (also usable directly by tests). */
    fun dispatch(action: String, params: JSONObject, token: String?): JSONObject {
        val handler = routes.handlers[action] ?: return fail("unknown_action")
        return synchronized(state) {
            token?.let { state.sessions[it] }?.lastActiveAt = state.now()
            try {
                handler(ActionCall(this, action, params, token))
            } catch (e: Exception) {
                println("[stub-server] $action failed: $e")
                fail("server_error")
            }
        }
    }

    /** The areas' parts of getMyData. */
    internal fun myDataParts(user: StubUser, data: JSONObject) {
        for (part in routes.myDataParts) part(user, data)
    }

    private fun handleAction(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, fail("method_not_allowed"))
        val body = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return reply(exchange, 400, fail("bad_request"))
        }
        val action = body.optString("action", "")
        body.remove("action")
        val token = exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        reply(exchange, 200, dispatch(action, body, token))
    }

    private fun handleFile(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/storage/")
        when (exchange.requestMethod) {
            "GET" -> {
                val file = synchronized(state) { state.files[path] }
                    ?: return reply(exchange, 404, fail("not_found"))
                exchange.responseHeaders.add("Content-Type", file.mimeType)
                exchange.sendResponseHeaders(200, file.bytes.size.toLong())
                exchange.responseBody.write(file.bytes)
            }
            "PUT" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val bytes = exchange.requestBody.readBytes()
                val mime = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                val stored = synchronized(state) {
                    if (token == null || state.uploadGrants[token] != path) false
                    else {
                        state.uploadGrants.remove(token)
                        state.files[path] = StoredFile(bytes, mime, null)
                        true
                    }
                }
                if (stored) reply(exchange, 200, ok()) else reply(exchange, 403, fail("upload_not_allowed"))
            }
            else -> reply(exchange, 405, fail("method_not_allowed"))
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private inline fun HttpExchange.serve(block: (HttpExchange) -> Unit) {
        try {
            block(this)
        } catch (e: Exception) {
            println("[stub-server] ${requestURI}: $e")
        } finally {
            close()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            StubServer(args.firstOrNull()?.toIntOrNull() ?: 8787).start()
            Thread.currentThread().join()
        }
    }
}
