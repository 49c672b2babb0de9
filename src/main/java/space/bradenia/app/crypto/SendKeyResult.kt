/*
 * Holds one derived message key with its index, an optional DH public key and a flag for whether a
 * DH step happened.
 */
package space.bradenia.app.crypto

data class SendKeyResult(
    val msgKey: ByteArray,
    val index: Int,
    val dhPublicKey: String?,
    val dhStepped: Boolean
)
