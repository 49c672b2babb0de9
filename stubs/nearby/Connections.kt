/*
 * Stands in for Google Play services' Nearby Connections (com.google.android.gms.nearby), which is
 * not served here. Only the members the app calls are present. Instead of radios, it carries
 * connections and payloads between the endpoints of one process: every ConnectionsClient is one
 * endpoint, advertisers are found by service id, and callbacks arrive on the main thread as on a
 * device. A FILE payload is copied into a file of the receiving side, which gets it as a FILE
 * payload followed by a SUCCESS transfer update.
 */
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicLong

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

        internal fun receivedFile(id: Long, pfd: ParcelFileDescriptor) = Payload(id, Type.FILE, null, File(pfd))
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
    internal val endpointId: String = "EP" + nextEndpoint.getAndIncrement()
    internal var advertising: Advertiser? = null
    private var discovery: Pair<String, EndpointDiscoveryCallback>? = null

    internal class Advertiser(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    /** A connection as one side sees it: the other side, its own callbacks and acceptance. */
    private class Link(val local: ConnectionsClient, val remote: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloadCallback: PayloadCallback? = null
        var connected = false
    }

    private val links = HashMap<String, Link>()

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> {
        synchronized(registry) {
            advertising = Advertiser(name, serviceId, callback)
            registry.add(this)
            for (other in registry) other.discovery?.let { (id, found) -> if (other !== this && id == serviceId) other.announce(this, found) }
        }
        return Task(null)
    }

    fun stopAdvertising() {
        synchronized(registry) {
            advertising = null
            if (discovery == null) registry.remove(this)
        }
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        synchronized(registry) {
            discovery = serviceId to callback
            registry.add(this)
            for (other in registry) if (other !== this && other.advertising?.serviceId == serviceId) announce(other, callback)
        }
        return Task(null)
    }

    fun stopDiscovery() {
        synchronized(registry) {
            discovery = null
            if (advertising == null) registry.remove(this)
        }
    }

    private fun announce(advertiser: ConnectionsClient, callback: EndpointDiscoveryCallback) {
        val ad = advertiser.advertising ?: return
        post { callback.onEndpointFound(advertiser.endpointId, DiscoveredEndpointInfo(ad.serviceId, ad.name)) }
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val remote = synchronized(registry) { registry.firstOrNull { it.endpointId == endpointId } }
        val ad = remote?.advertising ?: return Task(IllegalStateException("8011: STATUS_ENDPOINT_UNKNOWN"))
        synchronized(links) { links[endpointId] = Link(this, remote, callback) }
        synchronized(remote.links) { remote.links[this.endpointId] = Link(remote, this, ad.callback) }
        post { ad.callback.onConnectionInitiated(this.endpointId, ConnectionInfo(name, true)) }
        post { callback.onConnectionInitiated(endpointId, ConnectionInfo(ad.name, false)) }
        return Task(null)
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val link = synchronized(links) { links[endpointId] } ?: return Task(IllegalStateException("8011: STATUS_ENDPOINT_UNKNOWN"))
        link.payloadCallback = payloadCallback
        val back = synchronized(link.remote.links) { link.remote.links[this.endpointId] }
        // Both sides must accept before either hears that the connection stands.
        if (back?.payloadCallback != null) {
            link.connected = true
            back.connected = true
            post { link.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status.RESULT_SUCCESS)) }
            post { back.lifecycle.onConnectionResult(this.endpointId, ConnectionResolution(Status.RESULT_SUCCESS)) }
        }
        return Task(null)
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = synchronized(links) { links[endpointId] }
        if (link == null || !link.connected) return Task(IllegalStateException("8007: STATUS_ENDPOINT_IO_ERROR"))
        val back = synchronized(link.remote.links) { link.remote.links[this.endpointId] }
            ?: return Task(IllegalStateException("8007: STATUS_ENDPOINT_IO_ERROR"))
        val receiver = back.payloadCallback ?: return Task(IllegalStateException("8007: STATUS_ENDPOINT_IO_ERROR"))
        val delivered = when (payload.type) {
            Payload.Type.FILE -> {
                val source = payload.asFile()!!.asParcelFileDescriptor()
                val copy = File(link.remote.context.cacheDir, "nearby_payload_${payload.id}")
                FileInputStream(source.fileDescriptor).use { input -> copy.outputStream().use { input.copyTo(it) } }
                Payload.receivedFile(payload.id, ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY))
            }
            else -> payload
        }
        val size = payload.asBytes()?.size?.toLong() ?: 0L
        val done = PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS, size, size)
        post {
            receiver.onPayloadReceived(this.endpointId, delivered)
            receiver.onPayloadTransferUpdate(this.endpointId, done)
        }
        link.payloadCallback?.let { own -> post { own.onPayloadTransferUpdate(endpointId, done) } }
        return Task(null)
    }

    fun stopAllEndpoints() {
        val all = synchronized(links) { links.values.toList().also { links.clear() } }
        for (link in all) {
            val back = synchronized(link.remote.links) { link.remote.links.remove(this.endpointId) } ?: continue
            if (back.connected) post { back.lifecycle.onDisconnected(this.endpointId) }
        }
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    private companion object {
        val nextEndpoint = AtomicLong(1)
        val registry = LinkedHashSet<ConnectionsClient>()
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
