package space.bradenia.app.crypto

import android.util.Base64
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import javax.crypto.KeyAgreement
import org.json.JSONObject

/**
 * Simplified double-ratchet for DMs.
 *
 * Adds rotating message keys on top of the existing key exchange.
 * Each user keeps an ephemeral DH keypair that rotates on every
 * ratchet step (new root key → new send/recv chains → new
 * per-message keys).
 *
 * A minimal version of Signal's double-ratchet: no header
 * encryption, and out-of-order delivery is handled by a simple
 * "catch-up" chain walk bounded by MAX_SKIP.
 *
 * State layout (RatchetState):
 *   rootKeyB64               → root, stepped forward on every ratchet
 *                              step.
 *   sendChainB64/sendIndex   → chain for our outgoing messages.
 *   recvChainB64/recvIndex   → chain for the peer's outgoing messages.
 *   recvChainGeneration      → incremented on every recv-side ratchet
 *                              so the skipped-key cache can tell old
 *                              vs new chain messages apart.
 *   myRatchetPrivateJwk / myRatchetPublicJwk
 *                            → our current ephemeral DH ratchet keypair
 *                              (null until first generated).
 *   theirKnownKeyJwk         → most recent DH public key seen from the
 *                              peer.
 *   sendMixedKeyJwk          → the peer key our current send chain was
 *                              derived from.
 *   skippedKeysJson          → map of "{generation}:{index}" → keyB64
 *                              for recv-side messages whose indexes we
 *                              jumped past via catch-up, so they can
 *                              still be decrypted if they arrive later.
 */
object DoubleRatchet {

    // Cap on how many intermediate messages we'll fast-forward a
    // chain in one shot; also caps the skipped-key cache.
    private const val MAX_SKIP = 1000

    private val ROOT_LABEL = "bradenia-dhratchet-root-v1".toByteArray(Charsets.UTF_8)

    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(s: String): ByteArray =
        Base64.decode(s, Base64.NO_WRAP)

    private fun chainStep(chainKey: ByteArray, label: String): ByteArray =
        BradeniaCrypto.hmacSha256(chainKey, label.toByteArray(Charsets.UTF_8))

    /**
     * Sending side: produce the message key for `state.sendIndex`,
     * then advance the chain. Ratchet steps are done by the callers
     * (`prepareSend` / `resolveRecv`), not here.
     */
    private fun stepSendChain(state: RatchetState): ByteArray {
        val chain = unb64(state.sendChainB64)
        // The distinct "msg" and "chain" labels keep a message key from being usable to derive the
        // next chain key.
        val msgKey = chainStep(chain, "msg")
        val nextChain = chainStep(chain, "chain")
        state.sendChainB64 = b64(nextChain)
        state.sendIndex += 1
        return msgKey
    }

    /**
     * Receiving side at a known generation: derive the message key
     * for `targetIndex`. If targetIndex < recvIndex we look in the
     * skippedKeys map (out-of-order delivery case). If targetIndex
     * is ahead, we catch up — caching every intermediate msgKey so
     * later out-of-order arrivals can still decrypt.
     */
    private fun stepRecvChain(
        state: RatchetState,
        targetIndex: Int,
    ): ByteArray? {
        val gen = state.recvChainGeneration
        val skippedKey = "$gen:$targetIndex"
        // Indexes already passed are served only from the cache. Each cached key is removed when
        // used, so a repeated index gets null the second time.
        if (targetIndex < state.recvIndex) {
            return takeSkippedKey(state, skippedKey)
        }
        // A gap of exactly MAX_SKIP is still accepted. With recvIndex 0 and target 1000, keys
        // 0..999 are cached and 1000 is returned. A target of 1001 is refused and leaves state
        // untouched.
        if (targetIndex - state.recvIndex > MAX_SKIP) {
            // Too far ahead — refuse; the caller treats null as
            // undecryptable.
            return null
        }
        var chain = unb64(state.recvChainB64)
        // Each skipped index has its message key cached under the current generation, and the
        // chain moves forward one step per index. After the loop, recvIndex equals targetIndex.
        while (state.recvIndex < targetIndex) {
            val skipMsgKey = chainStep(chain, "msg")
            chain = chainStep(chain, "chain")
            putSkippedKey(state, "$gen:${state.recvIndex}", skipMsgKey)
            state.recvIndex += 1
        }
        // Now recvIndex == targetIndex; derive the actual message key
        // and advance one more step.
        val msgKey = chainStep(chain, "msg")
        val nextChain = chainStep(chain, "chain")
        state.recvChainB64 = b64(nextChain)
        state.recvIndex += 1
        return msgKey
    }

    private fun takeSkippedKey(state: RatchetState, key: String): ByteArray? {
        // A missing or unparsable cache string is treated as an empty map, so lookup just misses.
        val map = try { JSONObject(state.skippedKeysJson) } catch (_: Exception) { JSONObject() }
        if (!map.has(key)) return null
        val b64Key = map.getString(key)
        map.remove(key)
        state.skippedKeysJson = map.toString()
        return unb64(b64Key)
    }

    private fun putSkippedKey(state: RatchetState, key: String, msgKey: ByteArray) {
        // A corrupt cache is reset to empty here. That discards any entries it held the next time
        // state is written.
        val map = try { JSONObject(state.skippedKeysJson) } catch (_: Exception) { JSONObject() }
        // Cap the cache. Drops the oldest entry by insertion order —
        // JSON object preserves it on Android.
        if (map.length() >= MAX_SKIP) {
            val firstKey = map.keys().asSequence().firstOrNull()
            if (firstKey != null) map.remove(firstKey)
        }
        map.put(key, b64(msgKey))
        state.skippedKeysJson = map.toString()
    }

    private fun jwkToJson(jwk: Map<String, String>): String = JSONObject(jwk).toString()
    private fun jsonToJwk(json: String): Map<String, String> {
        val obj = JSONObject(json)
        return mapOf(
            "kty" to obj.getString("kty"),
            "crv" to obj.getString("crv"),
            "x" to obj.getString("x"),
            "y" to obj.getString("y"),
        )
    }

    private fun jwkEquals(a: String?, b: String?): Boolean {
        // Two nulls compare equal. One null against a key compares unequal, which is what makes
        // the first inbound key trigger a ratchet.
        if (a == null || b == null) return a == b
        val ja = JSONObject(a)
        val jb = JSONObject(b)
        // Compare the X/Y coordinates only — `kty` and `crv` are
        // identical across all P-256 keys we use, so checking just
        // the curve point is sufficient and avoids borderline
        // false negatives from JSON key order.
        return ja.getString("x") == jb.getString("x") && ja.getString("y") == jb.getString("y")
    }

    private fun generateEphemeralKeyPair(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        return kpg.generateKeyPair()
    }

    /**
     * Perform a ratchet step. Takes the peer's public key, computes
     * ECDH(myEphemeral, theirKey), mixes it into the root key via
     * HMAC-SHA256, and derives both a fresh send chain and a fresh
     * recv chain. Returns the new root + both chains.
     *
     * Always replaces the local ephemeral keypair afterwards, so the
     * other side gets a new public key to ratchet against next time.
     */
    private fun step(
        state: RatchetState,
        theirKeyJson: String,
        myUsername: String,
        peerUsername: String,
    ): StepOutput {
        // Generate the local ratchet keypair if none exists yet.
        // step can be reached before prepareSend has ever created a keypair, when the first event
        // is an inbound stepped message, so it creates one on demand.
        if (state.myRatchetPrivateJwk == null) {
            val pair = generateEphemeralKeyPair()
            state.myRatchetPrivateJwk = privateKeyToJwkJson(pair)
            state.myRatchetPublicJwk = jwkToJson(BradeniaCrypto.publicKeyToJwk(pair.public))
        }

        // Public half of the keypair used in this DH; replaced by a
        // fresh pair further down.
        val usedPublicJwk = state.myRatchetPublicJwk!!
        val myPrivate = jwkJsonToPrivateKey(state.myRatchetPrivateJwk!!)
        val theirPublic = BradeniaCrypto.jwkToPublicKey(jsonToJwk(theirKeyJson))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(myPrivate)
        ka.doPhase(theirPublic, true)
        val rawDh = ka.generateSecret()
        // Normalise the raw secret to exactly 32 bytes: keep the last
        // 32 bytes if longer, left-pad with zeros if shorter.
        val mixedDh = if (rawDh.size == 32) rawDh else {
            if (rawDh.size > 32) rawDh.copyOfRange(rawDh.size - 32, rawDh.size)
            else ByteArray(32 - rawDh.size) + rawDh
        }

        val rootKey = unb64(state.rootKeyB64)
        // The new root chains the old root with this step's DH output. Both sides get the same
        // value only if they agree on the root and on the DH secret; any step applied on one side
        // but not the other makes the roots diverge from then on.
        val newRoot = BradeniaCrypto.hmacSha256(rootKey, mixedDh + ROOT_LABEL)

        // Direction-independent labels seeded from the new root key,
        // which mixes the previous root with this step's DH output.
        // lo→hi and hi→lo differentiated by direction suffix.
        val (lo, hi) = if (myUsername <= peerUsername) myUsername to peerUsername
                       else peerUsername to myUsername
        val loToHi = BradeniaCrypto.hmacSha256(newRoot, "bradenia-dhchain:$lo->$hi".toByteArray(Charsets.UTF_8))
        val hiToLo = BradeniaCrypto.hmacSha256(newRoot, "bradenia-dhchain:$hi->$lo".toByteArray(Charsets.UTF_8))

        // Map to (myNewSend, myNewRecv) based on whether I'm the
        // lo-side or the hi-side.
        val mySend = if (myUsername == lo) loToHi else hiToLo
        val myRecv = if (myUsername == lo) hiToLo else loToHi

        // Always generate a fresh local keypair after a ratchet step,
        // so the NEXT send by the side that just ratcheted will
        // publish a new pubkey that prompts the other side to ratchet
        // too. Without this, ratchet is one-shot.
        val freshKp = generateEphemeralKeyPair()
        // The private key used in this step is discarded here. A later step always uses a new
        // local key against whatever peer key it is given.
        state.myRatchetPrivateJwk = privateKeyToJwkJson(freshKp)
        state.myRatchetPublicJwk = jwkToJson(BradeniaCrypto.publicKeyToJwk(freshKp.public))

        return StepOutput(
            newRootB64 = b64(newRoot),
            newSendChainB64 = b64(mySend),
            newRecvChainB64 = b64(myRecv),
            // The public key we USED in this step; this is the key
            // the outgoing message will carry.
            usedMyPublicJwkJson = usedPublicJwk,
        )
    }

    private data class StepOutput(
        val newRootB64: String,
        val newSendChainB64: String,
        val newRecvChainB64: String,
        val usedMyPublicJwkJson: String,
    )

    private fun privateKeyToJwkJson(kp: KeyPair): String {
        // Serialise the private key's `d` (scalar) into a JWK so the
        // keypair can be persisted and the private key reconstructed
        // later.
        val priv = kp.private as ECPrivateKey
        /**
         * BigInteger.toByteArray is signed big-endian. A scalar with its top bit set comes back as
         * 33 bytes with a leading 0x00, which is dropped here. A scalar with leading zero bytes
         * comes back shorter and is left-padded, so `d` is always 32 bytes.
         */
        val d = priv.s.toByteArray().let {
            if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else
                ByteArray(32 - it.size) + it
        }
        val obj = JSONObject()
        obj.put("d", Base64.encodeToString(d, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        // Public x/y are stored alongside; jwkJsonToPrivateKey only
        // reads `d`.
        val pub = BradeniaCrypto.publicKeyToJwk(kp.public)
        obj.put("x", pub.getValue("x"))
        obj.put("y", pub.getValue("y"))
        return obj.toString()
    }

    private fun jwkJsonToPrivateKey(json: String): PrivateKey {
        val obj = JSONObject(json)
        // `d` is written without padding. Android's decoder accepts the missing '=' characters, so
        // NO_PADDING isn't needed when reading it back.
        val dBytes = Base64.decode(obj.getString("d"),
            Base64.URL_SAFE or Base64.NO_WRAP)
        // Reconstruct ECPrivateKey from raw `d`. The curve parameters
        // come from AlgorithmParameters for secp256r1.
        val d = BigInteger(1, dBytes)
        val params = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
        val spec = ECPrivateKeySpec(d, params)
        return KeyFactory.getInstance("EC").generatePrivate(spec)
    }

    // ─── Public API ─────────────────

    /**
     * Before sending: lazily generate the local ratchet keypair if
     * missing (first send), then if `theirKnownKeyJwk != sendMixedKey`
     * we've seen a new peer key arrive on a prior inbound message
     * and we need a send-chain ratchet step. Otherwise just advance
     * the existing send chain.
     *
     * Returns the message key for state.sendIndex (then advances),
     * the public key used (caller must attach it to dhPublicKeyJwk
     * on the outgoing message envelope), and a flag indicating
     * whether the chain was ratcheted.
     */
    fun prepareSend(
        state: RatchetState,
        myUsername: String,
        peerUsername: String,
    ): SendKeyResult {
        // First-ever send: generate our initial ephemeral pair now so
        // subsequent receives can ratchet against our public key.
        var usedKeyJson = state.myRatchetPublicJwk
        // On the very first send with no peer key yet, the message carries this key. The send key
        // itself still comes from the seeded chain.
        if (usedKeyJson == null) {
            val pair = generateEphemeralKeyPair()
            state.myRatchetPrivateJwk = privateKeyToJwkJson(pair)
            state.myRatchetPublicJwk = jwkToJson(BradeniaCrypto.publicKeyToJwk(pair.public))
            usedKeyJson = state.myRatchetPublicJwk
        }

        val their = state.theirKnownKeyJwk
        // This ratchets whenever a peer key is known and differs from the one the send chain was
        // built from. That includes the first send after any inbound key when sendMixedKeyJwk is
        // still null. Before anything has been received, `their` is null and the seeded chain is
        // used.
        val needsRatchet = their != null && !jwkEquals(their, state.sendMixedKeyJwk)
        if (needsRatchet) {
            val out = step(state, their!!, myUsername, peerUsername)
            state.sendChainB64 = out.newSendChainB64
            state.sendIndex = 0
            state.recvChainB64 = out.newRecvChainB64
            state.recvIndex = 0
            state.rootKeyB64 = out.newRootB64
            // The send chain we just derived now matches the
            // public key whose ECDH produced it.
            state.sendMixedKeyJwk = their
            usedKeyJson = out.usedMyPublicJwkJson
        }

        val msgKey = stepSendChain(state)
        // stepSendChain has already incremented sendIndex, so the index of the key just returned
        // is one less. Right after a ratchet that is 0.
        return SendKeyResult(msgKey, state.sendIndex - 1, usedKeyJson, needsRatchet)
    }

    /**
     * Resolve a recv: given the peer's outgoing dhPublicKeyJwk on
     * an inbound message and their per-chain index, return the
     * message key (or null if undecryptable, e.g. too far ahead or
     * a skipped key that is no longer cached). Also updates state
     * in place if a ratchet step is needed.
     *
     * `incomingDhPublicKeyJson` may be null: then no ratchet step is
     * done and the current recv chain just advances.
     */
    fun resolveRecv(
        state: RatchetState,
        myUsername: String,
        peerUsername: String,
        targetIndex: Int,
        incomingDhPublicKeyJson: String?,
        incomingDhStepped: Boolean,
    ): ByteArray? {
        if (incomingDhPublicKeyJson != null) {
            // Stored even when the sender did not flag a step. The next prepareSend will then
            // ratchet if this key differs from sendMixedKeyJwk.
            state.theirKnownKeyJwk = incomingDhPublicKeyJson
            if (incomingDhStepped) {
                // Sender flagged that they ratcheted: the new recv
                // chain comes from `myRatchetPrivate × theirNew`,
                // which is exactly `step(state, theirNew, ...)`.
                val out = step(state, incomingDhPublicKeyJson, myUsername, peerUsername)
                // Both chains and both indexes are replaced together. Any unsent position on the
                // old send chain is abandoned, and the next prepareSend starts at index 0 without
                // ratcheting again, since sendMixedKeyJwk now equals the peer key.
                state.recvChainB64 = out.newRecvChainB64
                state.recvIndex = 0
                state.sendChainB64 = out.newSendChainB64
                state.sendIndex = 0
                state.rootKeyB64 = out.newRootB64
                // Both directions refreshed in this step. Our
                // sendMixedKey needs to follow theirNew, since the
                // next time WE send, the send chain we just
                // derived is keyed by theirNew.
                state.sendMixedKeyJwk = incomingDhPublicKeyJson
                // recvIndex restarts at 0 on the new chain. Bumping the generation keeps this
                // chain's skipped-key entries ("n:0", "n:1", ...) from colliding with leftovers of
                // the previous chain. Those older entries can't be reached afterwards, because
                // lookups only use the current generation.
                state.recvChainGeneration += 1
            }
        }
        return stepRecvChain(state, targetIndex)
    }

    /**
     * Seed a freshly-created RatchetState from the pairwise static
     * shared secret. Sets two independent chains (loToHi, hiToLo)
     * so neither side can accidentally reuse a key. Root is just
     * the raw shared secret — every step HMAC-stirs it forward.
     */
    fun freshState(
        myUsername: String,
        peerUsername: String,
        myIdentityPrivate: PrivateKey,
        peerIdentityPublic: PublicKey,
    ): RatchetState {
        // Raw ECDH(identity, identity) bytes; the chains are HMAC'd
        // from them. Same two identity keys at both ends → same
        // secret.
        val rawStatic = BradeniaCrypto.deriveRawSharedSecret(myIdentityPrivate, peerIdentityPublic)

        val (lo, hi) = if (myUsername <= peerUsername) myUsername to peerUsername
                       else peerUsername to myUsername
        // The "bradenia-chain" prefix here differs from "bradenia-dhchain" in step, so seeded chains and
        // ratcheted chains never share an HMAC input for the same key.
        val loToHi = BradeniaCrypto.hmacSha256(rawStatic, "bradenia-chain:$lo->$hi".toByteArray(Charsets.UTF_8))
        val hiToLo = BradeniaCrypto.hmacSha256(rawStatic, "bradenia-chain:$hi->$lo".toByteArray(Charsets.UTF_8))
        val mySend = if (myUsername == lo) loToHi else hiToLo
        val myRecv = if (myUsername == lo) hiToLo else loToHi

        return RatchetState(
            sendChainB64 = b64(mySend),
            sendIndex = 0,
            recvChainB64 = b64(myRecv),
            recvIndex = 0,
            rootKeyB64 = b64(rawStatic),
        )
    }
}
