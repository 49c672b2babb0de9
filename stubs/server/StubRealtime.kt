/*
 * Stand-in for the realtime service (a Phoenix channel socket), and the door of the stand-in
 * server's port. The JDK HTTP server can't upgrade a connection to a websocket, so this listens on
 * the port: a websocket upgrade at /realtime/v1/websocket is served here (RFC 6455 frames; pings
 * get pongs), every other connection is passed on byte for byte to the HTTP server behind it.
 * On the socket it speaks the part of the channel protocol RealtimeClient uses: `phx_join` on
 * `realtime:<topic>` gets a `phx_reply` with status ok and the same ref, a `heartbeat` a reply,
 * and [broadcast] sends `{"event":"broadcast","payload":{"event":KIND,"payload":{...}}}` to every
 * socket joined to the topic.
 */
package stubserver

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject

class StubRealtime(port: Int, private val httpPort: Int) {
    private val listener = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = listener.localPort
    /** Topic → the sockets joined to it (each its frame writer). */
    private val joined = HashMap<String, MutableSet<DataOutputStream>>()

    init {
        thread(isDaemon = true, name = "stub-server-door") {
            while (true) {
                val socket = try { listener.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "stub-server-connection") { serve(socket) }
            }
        }
    }

    /** Stops listening and drops the open sockets (ordinary connections end with the HTTP server). */
    fun stop() {
        listener.close()
        synchronized(joined) { joined.values.flatten() }.forEach { runCatching { it.close() } }
    }

    /** Sends [kind] with [payload] to every socket joined to `realtime:<topic>`. */
    fun broadcast(topic: String, kind: String, payload: JSONObject) {
        val message = message("realtime:$topic", "broadcast", null, JSONObject().put("event", kind).put("payload", payload))
        synchronized(joined) { joined["realtime:$topic"]?.toList() }.orEmpty().forEach { send(it, 1, message) }
    }

    private fun serve(socket: Socket): Unit = socket.use {
        val input = socket.getInputStream().buffered()
        val head = readHead(input)
        if (!head.startsWith("GET /realtime/v1/websocket")) return pass(head, input, socket)
        val key = Regex("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: return
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        )
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        out.writeBytes("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n")
        out.writeBytes("Sec-WebSocket-Accept: $accept\r\n\r\n")
        out.flush()
        try {
            readFrames(DataInputStream(input), out)
        } catch (_: IOException) {
        } finally {
            synchronized(joined) { joined.values.forEach { it.remove(out) } }
        }
    }

    /** The request line and headers, up to the blank line. */
    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return head.toString()
    }

    /** Hands an ordinary HTTP connection to the HTTP server, both ways, until either side closes. */
    private fun pass(head: String, input: InputStream, socket: Socket) {
        Socket(InetAddress.getLoopbackAddress(), httpPort).use { http ->
            http.getOutputStream().write(head.toByteArray(Charsets.ISO_8859_1))
            thread(isDaemon = true, name = "stub-server-connection") {
                try { input.copyTo(http.getOutputStream()); http.shutdownOutput() } catch (_: IOException) {}
            }
            try { http.getInputStream().copyTo(socket.getOutputStream()) } catch (_: IOException) {}
        }
    }

    private fun readFrames(input: DataInputStream, out: DataOutputStream) {
        while (true) {
            val first = input.readUnsignedByte()
            val second = input.readUnsignedByte()
            val length = when (val n = second and 0x7f) { 126 -> input.readUnsignedShort(); 127 -> input.readLong().toInt(); else -> n }
            val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
            val body = ByteArray(length).also { input.readFully(it) }
            for (i in body.indices) body[i] = (body[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Continuation frames (opcode 0) are dropped here, so a message sent in several frames
            // is lost, unlike RFC 6455, which has the receiver join the fragments into one
            // message.
            when (first and 0x0f) {
                1 -> receive(String(body, Charsets.UTF_8), out)
                8 -> return send(out, 8, body)
                9 -> send(out, 10, body)
            }
        }
    }

    private fun receive(text: String, out: DataOutputStream) {
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        val topic = msg.optString("topic")
        // A `phx_leave` gets no reply and its socket stays joined, unlike Phoenix, which answers
        // it with a `phx_reply` and stops sending that topic.
        when (msg.optString("event")) {
            "phx_join" -> synchronized(joined) { joined.getOrPut(topic) { HashSet() } += out }
            "heartbeat" -> {}
            else -> return
        }
        val reply = JSONObject().put("status", "ok").put("response", JSONObject())
        send(out, 1, message(topic, "phx_reply", msg.opt("ref"), reply))
    }

    private fun message(topic: String, event: String, ref: Any?, payload: JSONObject) =
        JSONObject().put("topic", topic).put("event", event).put("payload", payload).put("ref", ref ?: JSONObject.NULL).toString().toByteArray()

    /** One unmasked, unfragmented frame (a server's frames are never masked). */
    private fun send(out: DataOutputStream, opcode: Int, body: ByteArray) = synchronized(out) {
        try {
            out.writeByte(0x80 or opcode)
            when {
                body.size < 126 -> out.writeByte(body.size)
                body.size < 65536 -> { out.writeByte(126); out.writeShort(body.size) }
                else -> { out.writeByte(127); out.writeLong(body.size.toLong()) }
            }
            out.write(body)
            out.flush()
        } catch (_: IOException) {
            // A socket gone away; its reader drops it from the topics.
        }
    }
}
