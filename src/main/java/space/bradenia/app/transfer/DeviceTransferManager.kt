/*
 * Moves this app's local database and identity key pair from one phone to another over Nearby
 * Connections, encrypting everything with an AES key derived from a random secret that reaches the
 * receiver in a QR payload. The sender calls startAdvertising to create the secret and get the QR
 * data, sendDatabase once an endpoint connects, and finalizeAfterTransfer when its done callback
 * fires. The receiver calls startDiscoveryAndConnect with the scanned payload, imports the bundle,
 * and answers with an encrypted "done". Both sides share sessionSecret, which must be set before
 * any send or decrypt. stop ends advertising, discovery and every endpoint connection.
 */
package space.bradenia.app.transfer

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.local.AppDatabase
import space.bradenia.app.network.ApiClient

/**
 * Advertising and discovery both use this ID, so the two devices only see each other when it
 * matches on both sides.
 */
private const val SERVICE_ID = "space.bradenia.app.transfer"

private const val STRATEGY_NAME = "P2P_STAR"

class DeviceTransferManager(private val context: Context) {

    private val connectionsClient = Nearby.getConnectionsClient(context)
    /**
     * Set by startAdvertising on the sender or from the QR payload in startDiscoveryAndConnect on
     * the receiver; while it is null, sendDatabase reports "no_session" and incoming acks are
     * dropped.
     */
    private var sessionSecret: ByteArray? = null

    // Sender side: waits for the receiver's "done" acknowledgement.
    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            val bytes = payload.asBytes() ?: return
            // Only "done" sealed with this session's key counts as the receiver's acknowledgement,
            // so a device without the transfer code can't make this phone wipe itself; other
            // payloads are ignored.
            val secret = sessionSecret ?: return
            // Any failure returns silently, whether from a wrong key, a payload shorter than the
            // 12-byte IV or a tag that does not verify.
            val ack = try { decrypt(deriveSessionKey(secret), bytes) } catch (_: Exception) { return }
            if (String(ack, Charsets.UTF_8) == "done") {
                // If setOnDoneAck was never called, the acknowledgement is dropped here.
                onDoneAck?.invoke()
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    /**
     * Start advertising our presence for the receiving device.
     * Returns QR payload data.
     */
    fun startAdvertising(
        onEndpointConnected: (endpointId: String) -> Unit,
        onError: (String) -> Unit
    ): TransferQrPayload {
        // Generate session secret (32 random bytes)
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Stored before advertising starts so payloadCallback can check the ack; calling again
        // replaces the secret, so an earlier QR code no longer decrypts anything.
        sessionSecret = secret
        // NO_WRAP keeps the text on one line; 32 bytes encode to 44 Base64 characters.
        val secretB64 = Base64.encodeToString(secret, Base64.NO_WRAP)

        // Endpoint name: bradenia-<timestamp> — simple unique ID
        val endpointName = "bradenia-${System.currentTimeMillis()}"

        // P2P_STAR must match the strategy the receiver uses for discovery, or the devices will
        // not find each other.
        val advertisingOptions = AdvertisingOptions.Builder()
            .setStrategy(Strategy.P2P_STAR)
            .build()

        connectionsClient.startAdvertising(
            endpointName,
            SERVICE_ID,
            object : ConnectionLifecycleCallback() {
                // Accepting with payloadCallback sends every later payload from this endpoint to
                // the ack check above.
                override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
                    // Accept all incoming connections (the payload is encrypted with the session secret)
                    connectionsClient.acceptConnection(endpointId, payloadCallback)
                }

                override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
                    if (result.status.isSuccess) {
                        // The endpoint ID passed on here is the one sendDatabase needs as its
                        // target.
                        onEndpointConnected(endpointId)
                    } else {
                        onError("connection_failed")
                    }
                }

                override fun onDisconnected(endpointId: String) {}
            },
            advertisingOptions
        )

        // The receiver needs both fields: the name to pick this device out of discovery results
        // and the secret to derive the same AES key.
        return TransferQrPayload(endpointName = endpointName, sessionSecretB64 = secretB64)
    }

    /** Called when receiver sends "done" ack after DB import. */
    fun setOnDoneAck(callback: () -> Unit) {
        onDoneAck = callback
    }

    private var onDoneAck: (() -> Unit)? = null

    // ── Send ──────────────────────────────────────────────────────────────────

    /**
     * Export DB rekeyed with session key and send to connected endpoint.
     */
    fun sendDatabase(endpointId: String, onError: ((String) -> Unit)? = null) {
        val secret = sessionSecret ?: run { onError?.invoke("no_session"); return }
        try {
            val sessionKey = deriveSessionKey(secret)
            // The copy is rekeyed with the raw AES key bytes, and the whole bundle is then
            // encrypted again with the same key below.
            val dbBytes = AppDatabase.exportRekeyedCopyForTransfer(context, sessionKey.encoded)

            // Get local identity key pair to export alongside DB
            val keyPair = BradeniaCrypto.ensureIdentityKeyPair()
            // The full key pair is sent, not just the public key, so the receiver can take over
            // this identity.
            val identityJwkJson = JSONObject(BradeniaCrypto.identityKeyPairToJwk(keyPair)).toString()

            // Bundle DB bytes + identity key pair in a single JSON transfer
            val bundleJson = JSONObject().apply {
                put("dbFile",      Base64.encodeToString(dbBytes, Base64.NO_WRAP))
                put("identityJwk", identityJwkJson)
            }.toString()
            val bundleBytes = bundleJson.toByteArray(Charsets.UTF_8)
            // The result is the 12-byte IV, then the ciphertext, then the 16-byte GCM tag, so it
            // is 28 bytes longer than the bundle.
            val encrypted = encrypt(sessionKey, bundleBytes)

            // Write to a temp file and send via FILE payload.
            val tempFile = File(context.cacheDir, "bradenia_transfer_send.bin")
            // The fixed file name means each call overwrites the previous send file.
            tempFile.writeBytes(encrypted)

            val pfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
            val filePayload = Payload.fromFile(pfd)

            // Failures from sendPayload arrive later through this listener, while exceptions from
            // export, encryption or file writing are caught below; both reach onError.
            connectionsClient.sendPayload(endpointId, filePayload)
                .addOnFailureListener { onError?.invoke(it.message ?: "send_failed") }
        } catch (e: Exception) {
            onError?.invoke(e.message ?: "send_failed")
        }
    }

    /**
     * After receiving ack (done), stop advertising and delete local DB.
     */
    fun finalizeAfterTransfer(onComplete: () -> Unit) {
        // Runs the wipe with no further check, so it belongs only after a verified "done";
        // onComplete is called synchronously once the wipe returns.
        connectionsClient.stopAdvertising()
        AppDatabase.wipe(context)
        onComplete()
    }

    // ── Receive ───────────────────────────────────────────────────────────────

    /**
     * Start discovering the sending device using the QR payload data.
     */
    fun startDiscoveryAndConnect(
        qrPayload: TransferQrPayload,
        token: String,
        onDbReceived: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Replaces any earlier secret; a malformed Base64 string throws IllegalArgumentException
        // here, before discovery starts.
        sessionSecret = Base64.decode(qrPayload.sessionSecretB64, Base64.NO_WRAP)

        val discoveryOptions = DiscoveryOptions.Builder()
            .setStrategy(Strategy.P2P_STAR)
            .build()

        connectionsClient.startDiscovery(
            SERVICE_ID,
            object : EndpointDiscoveryCallback() {
                override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                    // Match by endpoint name contained in discovery
                    if (info.endpointName != qrPayload.endpointName) return
                    // "bradenia-receiver" is the local name this device presents to the sender.
                    connectionsClient.requestConnection(
                        "bradenia-receiver",
                        endpointId,
                        object : ConnectionLifecycleCallback() {
                            override fun onConnectionInitiated(id: String, connInfo: ConnectionInfo) {
                                // Handles both BYTES and FILE payloads, since either kind ends up
                                // in processEncryptedTransfer.
                                connectionsClient.acceptConnection(id, object : PayloadCallback() {

                                    // For FILE payloads: record the incoming id, then process when
                                    // the OS reports the transfer as SUCCESS.
                                    private val pendingFilePayloads = mutableMapOf<Long, Payload>()

                                    // Decryption, JSON parsing and the database import run on the
                                    // calling thread; only the identity step and the ack move to
                                    // the IO dispatcher.
                                    private fun processEncryptedTransfer(fromId: String, encrypted: ByteArray) {
                                        val secret = sessionSecret ?: return
                                        try {
                                            val sessionKey = deriveSessionKey(secret)
                                            val decrypted = decrypt(sessionKey, encrypted)
                                            val bundle = JSONObject(String(decrypted, Charsets.UTF_8))

                                            val dbBytes = Base64.decode(bundle.getString("dbFile"), Base64.NO_WRAP)
                                            // The import happens before the coroutine starts, so a
                                            // database failure is reported as decrypt_failed and
                                            // no ack is sent.
                                            AppDatabase.importRekeyedTransferBytes(context, dbBytes, sessionKey.encoded)

                                            CoroutineScope(Dispatchers.IO).launch {
                                                try {
                                                    // A bundle without identityJwk makes this device use
                                                    // its own key pair and publish the public half to
                                                    // the server with the token.
                                                    if (bundle.has("identityJwk")) {
                                                        importTransferredIdentityKey(bundle.getString("identityJwk"))
                                                    } else {
                                                        publishFreshIdentityKey(token)
                                                    }
                                                    // The acknowledgement, sealed with the session key, is
                                                    // sent only after the database and the identity key are
                                                    // in place; the sender wipes its own data when it gets
                                                    // "done", so sending it earlier could lose data if an
                                                    // import failed.
                                                    connectionsClient.sendPayload(fromId, Payload.fromBytes(encrypt(sessionKey, "done".toByteArray(Charsets.UTF_8))))
                                                    // Callers' callbacks are switched to the main thread
                                                    // for both success and failure.
                                                    withContext(Dispatchers.Main) { onDbReceived() }
                                                } catch (e: Exception) {
                                                    withContext(Dispatchers.Main) { onError("import_failed: ${e.message}") }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Catches errors from decryption, JSON parsing, Base64
                                            // decoding and the database import, all of which
                                            // happen before any ack.
                                            onError("decrypt_failed: ${e.message}")
                                        }
                                    }

                                    override fun onPayloadReceived(fromId: String, payload: Payload) {
                                        when (payload.type) {
                                            Payload.Type.BYTES -> {
                                                // Small payloads
                                                val encrypted = payload.asBytes() ?: return
                                                processEncryptedTransfer(fromId, encrypted)
                                            }
                                            Payload.Type.FILE -> {
                                                // Register pending; file becomes readable after SUCCESS
                                                pendingFilePayloads[payload.id] = payload
                                            }
                                            else -> {}
                                        }
                                    }

                                    override fun onPayloadTransferUpdate(
                                        id: String,
                                        update: PayloadTransferUpdate
                                    ) {
                                        // IN_PROGRESS, FAILURE and CANCELED updates are ignored; a
                                        // payload that fails stays in the map and is never
                                        // processed.
                                        if (update.status != PayloadTransferUpdate.Status.SUCCESS) return
                                        // Removing the entry means each payload is processed at
                                        // most once; updates for BYTES payloads or unknown IDs
                                        // find nothing and return.
                                        val payload = pendingFilePayloads.remove(update.payloadId) ?: return
                                        try {
                                            val pfd = payload.asFile()?.asParcelFileDescriptor() ?: return
                                            val tempFile = File(
                                                context.cacheDir,
                                                "bradenia_transfer_recv_${update.payloadId}.bin"
                                            )
                                            // The descriptor's content is copied into a cache file
                                            // first and then read fully into memory.
                                            pfd.fileDescriptor.let { fd ->
                                                FileInputStream(fd).use { fis ->
                                                    tempFile.outputStream().use { out -> fis.copyTo(out) }
                                                }
                                            }
                                            // Errors on close are ignored because the content has
                                            // already been copied.
                                            try { pfd.close() } catch (_: Exception) {}
                                            val encrypted = tempFile.readBytes()
                                            // The copy is deleted before decryption, so it does
                                            // not stay in the cache whether or not decryption
                                            // succeeds.
                                            tempFile.delete()
                                            processEncryptedTransfer(id, encrypted)
                                        } catch (e: Exception) {
                                            onError("file_receive_failed: ${e.message}")
                                        }
                                    }
                                })
                            }

                            override fun onConnectionResult(id: String, result: ConnectionResolution) {
                                // Success is not reported here; onDbReceived is only called after
                                // the import completes.
                                if (!result.status.isSuccess) onError("connection_failed")
                            }

                            override fun onDisconnected(id: String) {}
                        }
                    )
                }

                override fun onEndpointLost(endpointId: String) {}
            },
            discoveryOptions
        )
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Import the transferred identity key pair and persist it on this device.
     */
    private fun importTransferredIdentityKey(identityJwkJson: String) {
        // Every JWK member is read with getString, so numeric values become their string form and
        // the map holds only strings.
        val jwkMap = jsonToStringMap(JSONObject(identityJwkJson))
        val keyPair = BradeniaCrypto.jwkToKeyPair(jwkMap)
        BradeniaCrypto.persistIdentityKeyPair(keyPair)
    }

    private fun jsonToStringMap(obj: JSONObject): Map<String, String> {
        val map = mutableMapOf<String, String>()
        obj.keys().forEach { k -> map[k] = obj.getString(k) }
        return map
    }

    /**
     * Suspends for the network call, so it is only reached from the IO coroutine in
     * processEncryptedTransfer.
     */
    private suspend fun publishFreshIdentityKey(token: String) {
        val kp = BradeniaCrypto.ensureIdentityKeyPair()
        val jwkMap = BradeniaCrypto.publicKeyToJwk(kp.public)
        val jwkJson = JSONObject(jwkMap).toString()
        // The public key is sent to the server as a JSON string under publicKeyJwk, together with
        // the caller's token.
        ApiClient.call("rotateKey", mapOf("publicKeyJwk" to jwkJson), token)
    }

    /**
     * Leaves sessionSecret and onDoneAck in place, so a late ack can still pass the check in
     * payloadCallback.
     */
    fun stop() {
        connectionsClient.stopAdvertising()
        connectionsClient.stopDiscovery()
        connectionsClient.stopAllEndpoints()
    }

    private fun deriveSessionKey(secret: ByteArray): SecretKeySpec {
        // SHA-256 of the 32-byte secret gives 32 bytes, so the key is AES-256, and both devices
        // derive the same key from the same secret.
        val digest = MessageDigest.getInstance("SHA-256").digest(secret)
        return SecretKeySpec(digest, "AES")
    }

    private fun encrypt(key: SecretKeySpec, plaintext: ByteArray): ByteArray {
        // Each message gets a fresh random 12-byte IV, because reusing an IV with the same GCM key
        // would expose the plaintext.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The IV is prepended so decrypt can take the first 12 bytes back off.
        return iv + cipher.doFinal(plaintext)
    }

    private fun decrypt(key: SecretKeySpec, combined: ByteArray): ByteArray {
        // Throws if the input is shorter than 12 bytes; doFinal below throws AEADBadTagException
        // when the tag fails, for example under a different key.
        val iv = combined.copyOfRange(0, 12)
        val ciphertext = combined.copyOfRange(12, combined.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(ciphertext)
    }
}
