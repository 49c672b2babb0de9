@file:JvmName("MessageEnvelopeKt")

package space.bradenia.app.crypto

/**
 * Each prefix names the packet type and ends with ':' before the JSON. They must stay distinct.
 */
const val ENV_MAGIC = "GZ1:"

const val REACT_MAGIC = "GZR1:"

const val LOCATION_MAGIC = "GZLOC1:"

val REACTION_EMOJIS = listOf("😂", "😢", "❤️", "😮", "😡", "👍")
