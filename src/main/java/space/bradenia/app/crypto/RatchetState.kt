/*
 * Mutable ratchet session data: Base64 chain and root keys with their indices, optional JWK
 * strings, and skipped keys as JSON text defaulting to an empty object.
 */
package space.bradenia.app.crypto

data class RatchetState(
    var sendChainB64: String,
    var sendIndex: Int,
    var recvChainB64: String,
    var recvIndex: Int,
    var rootKeyB64: String,
    var theirKnownKeyJwk: String? = null,
    var sendMixedKeyJwk: String? = null,
    var myRatchetPrivateJwk: String? = null,
    var myRatchetPublicJwk: String? = null,
    var recvChainGeneration: Int = 0,
    var skippedKeysJson: String = "{}"
)
