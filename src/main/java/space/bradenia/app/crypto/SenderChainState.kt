/*
 * Mutable chain state: chainKeyB64 and index can be reassigned, and skipped maps integer indices
 * to strings, starting empty.
 */
package space.bradenia.app.crypto

data class SenderChainState(
    var chainKeyB64: String,
    var index: Int,
    val skipped: MutableMap<Int, String> = mutableMapOf()
)
