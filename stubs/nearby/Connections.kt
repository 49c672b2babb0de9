/*
 * Stands in for Google Play services' Nearby Connections (com.google.android.gms.nearby), which is
 * not served here. Only the members the app calls are present. Instead of radios, endpoints on this
 * machine talk over loopback sockets, so two phones may be two programs: an advertiser listens on a
 * server socket of 127.0.0.1 and announces it in a file named after its endpoint name, in a folder
 * of the system temp directory named after the service id; discovery reads that folder. Connections
 * and payloads (BYTES and FILE) travel over the socket, and callbacks arrive on the main thread as
 * on a device. A FILE payload is written to a file of the receiving side, which gets it as a FILE
 * payload followed by a SUCCESS transfer update.
 */
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class Strategy private constructor(val name: String) {
    companion object {
        @JvmField val P2P_STAR = Strategy("P2P_STAR")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

class ConnectionInfo(val endpointName: String, val isIncomingConnection: Boolean)

class ConnectionResolution(val status: Status)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class Payload private constructor(val id: Long, val type: Int, private val bytes: ByteArray?, private val file: File?) {
    object Type {
        const val BYTES = 1
        const val FILE = 2
        const val STREAM = 3
    }

    class File internal constructor(private val pfd: ParcelFileDescriptor) {
        fun asParcelFileDescriptor(): ParcelFileDescriptor = pfd
    }

    fun asBytes(): ByteArray? = bytes

    fun asFile(): File? = file

    companion object {
        private val nextId = AtomicLong(1)

        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(nextId.getAndIncrement(), Type.BYTES, bytes, null)

        @JvmStatic
        fun fromFile(pfd: ParcelFileDescriptor) = Payload(nextId.getAndIncrement(), Type.FILE, null, File(pfd))

        internal fun received(id: Long, bytes: ByteArray?, pfd: ParcelFileDescriptor?) =
            Payload(id, if (pfd != null) Type.FILE else Type.BYTES, bytes, pfd?.let(::File))
    }
}

class PayloadTransferUpdate(val payloadId: Long, val status: Int, val totalBytes: Long, val bytesTransferred: Long) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
        const val CANCELED = 4
    }
}

/** One endpoint. Its id is what the other endpoints see it as. */
class ConnectionsClient(private val context: Context) {
    private val endpointId: String = UUID.randomUUID().toString().take(8)
    private var advertising: Pair<ServerSocket, File>? = null
    @Volatile private var discovery: Any? = null
    /** Endpoints found by discovery: their name and port. */
    private val found = ConcurrentHashMap<String, Pair<String, Int>>()

    /** A connection as one side sees it: its socket, its own callbacks and acceptance. */
    private class Link(val socket: Socket, val lifecycle: ConnectionLifecycleCallback) {
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        /** Writes in order, off the caller's thread; its thread ends when idle. */
        val writer = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { Thread(it).apply { isDaemon = true } }
        @Volatile var payloadCallback: PayloadCallback? = null
        @Volatile var remoteAccepted = false
        var connected = false
    }

    private val links = ConcurrentHashMap<String, Link>()

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> {
        // A second call advertises again without failing, where the real client answers
        // STATUS_ALREADY_ADVERTISING.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val announcement = File(folder(serviceId).apply { mkdirs() }, name)
        announcement.writeText("$endpointId ${server.localPort}\n")
        announcement.deleteOnExit()
        advertising = server to announcement
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) {
                    val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    val (remoteId, remoteName) = try { input.readUTF() to input.readUTF() } catch (e: IOException) { socket.close(); return@thread }
                    open(remoteId, socket, input, callback, ConnectionInfo(remoteName, true))
                }
            }
        }
        return Task(null)
    }

    fun stopAdvertising() {
        advertising?.let { (server, announcement) -> server.close(); announcement.delete() }
        advertising = null
    }

    /**
     * The options are ignored, so an advertiser and a discoverer with different strategies still
     * find each other, unlike on a device.
     */
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        val session = Any().also { discovery = it }
        found.clear()
        thread(isDaemon = true) {
            while (discovery === session) {
                for (file in folder(serviceId).listFiles().orEmpty()) {
                    // A file still being written lacks its line end and is read again next time.
                    val (id, port) = runCatching { file.readText() }.getOrDefault("").takeIf { it.endsWith("\n") }?.trim()?.split(' ') ?: continue
                    val endpoint = file.name to port.toInt()
                    // onEndpointLost is never called, even after an announcement is deleted,
                    // whereas the real client reports endpoints that go away.
                    if (id != endpointId && found.put(id, endpoint) != endpoint) {
                        post { callback.onEndpointFound(id, DiscoveredEndpointInfo(serviceId, file.name)) }
                    }
                }
                Thread.sleep(200)
            }
        }
        return Task(null)
    }

    fun stopDiscovery() {
        discovery = null
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val (remoteName, port) = found[endpointId] ?: return Task(IllegalStateException("8011: STATUS_ENDPOINT_UNKNOWN"))
        thread(isDaemon = true) {
            // An announcement left by a program that ended without removing it is just not found.
            val socket = try {
                Socket(InetAddress.getLoopbackAddress(), port).apply {
                    DataOutputStream(getOutputStream()).apply { writeUTF(this@ConnectionsClient.endpointId); writeUTF(name) }
                }
            } catch (e: IOException) { return@thread }
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            open(endpointId, socket, input, callback, ConnectionInfo(remoteName, false))
        }
        return Task(null)
    }

    /** Runs one connection on the calling thread: reads what the other side sends until it closes. */
    private fun open(remoteId: String, socket: Socket, input: DataInputStream, lifecycle: ConnectionLifecycleCallback, info: ConnectionInfo) {
        val link = Link(socket, lifecycle)
        links[remoteId] = link
        post { lifecycle.onConnectionInitiated(remoteId, info) }
        try {
            while (true) {
                if (input.readByte() == ACCEPT) {
                    link.remoteAccepted = true
                    settle(remoteId, link)
                    continue
                }
                val type = input.readInt()
                val id = input.readLong()
                val data = ByteArray(input.readInt()).also { input.readFully(it) }
                val payload = if (type == Payload.Type.FILE) {
                    val copy = File(context.cacheDir, "nearby_payload_$id").apply { writeBytes(data) }
                    Payload.received(id, null, ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY))
                } else Payload.received(id, data, null)
                // Each payload gets one SUCCESS update, after all its bytes have come. The real
                // client also reports IN_PROGRESS updates while a file payload arrives.
                val done = PayloadTransferUpdate(id, PayloadTransferUpdate.Status.SUCCESS, data.size.toLong(), data.size.toLong())
                post {
                    link.payloadCallback?.onPayloadReceived(remoteId, payload)
                    link.payloadCallback?.onPayloadTransferUpdate(remoteId, done)
                }
            }
        } catch (e: IOException) {
            socket.close()
        }
        // Only the other side's closing is told; this side's own stopAllEndpoints has removed the link.
        if (links.remove(remoteId, link) && link.connected) post { lifecycle.onDisconnected(remoteId) }
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val link = links[endpointId] ?: return Task(IllegalStateException("8011: STATUS_ENDPOINT_UNKNOWN"))
        link.payloadCallback = payloadCallback
        link.writer.execute { runCatching { link.out.apply { writeByte(ACCEPT.toInt()); flush() } } }
        settle(endpointId, link)
        return Task(null)
    }

    // Both sides must accept before either hears that the connection stands.
    private fun settle(remoteId: String, link: Link) {
        synchronized(link) {
            if (link.connected || link.payloadCallback == null || !link.remoteAccepted) return
            link.connected = true
        }
        post { link.lifecycle.onConnectionResult(remoteId, ConnectionResolution(Status.RESULT_SUCCESS)) }
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = links[endpointId]
        if (link == null || !synchronized(link) { link.connected }) return Task(IllegalStateException("8007: STATUS_ENDPOINT_IO_ERROR"))
        link.writer.execute {
            var size = 0L
            val sent = runCatching {
                val data = payload.asBytes()
                    ?: FileInputStream(payload.asFile()!!.asParcelFileDescriptor().fileDescriptor).use { it.readBytes() }
                size = data.size.toLong()
                link.out.apply { writeByte(PAYLOAD.toInt()); writeInt(payload.type); writeLong(payload.id); writeInt(data.size); write(data); flush() }
            }.isSuccess
            val status = if (sent) PayloadTransferUpdate.Status.SUCCESS else PayloadTransferUpdate.Status.FAILURE
            val update = PayloadTransferUpdate(payload.id, status, size, if (sent) size else 0L)
            post { link.payloadCallback?.onPayloadTransferUpdate(endpointId, update) }
        }
        return Task(null)
    }

    fun stopAllEndpoints() {
        // Advertising and discovery go on, whereas the real stopAllEndpoints also stops both.
        val all = links.values.toList()
        links.clear()
        // Closed after what is already queued has been written.
        for (link in all) link.writer.execute { link.socket.close() }
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    private companion object {
        const val ACCEPT: Byte = 1
        const val PAYLOAD: Byte = 2
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun folder(serviceId: String) = File(System.getProperty("java.io.tmpdir"), "nearby-standin/$serviceId")
    }
}
