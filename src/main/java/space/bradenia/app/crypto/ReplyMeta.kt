/*
 * Reply details carried in the reply object of a text envelope.
 */
package space.bradenia.app.crypto

data class ReplyMeta(val id: String, val from: String, val kind: String, val preview: String)
