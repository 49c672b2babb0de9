package space.bradenia.app.transfer

import org.json.JSONObject

/**
 * The QR a sender shows and a receiver scans: the sender's [endpointName] plus
 * the per-transfer [sessionSecretB64]. Serialised as JSON in the QR.
 */
data class TransferQrPayload(
    val endpointName: String,
    val sessionSecretB64: String,
) {
    /**
     * Key names must match those read in fromQrString, or scanning yields null.
     */
    fun toQrString(): String {
        val o = JSONObject()
        o.put("endpointName", endpointName)
        o.put("sessionSecretB64", sessionSecretB64)
        return o.toString()
    }

    companion object {
        /** `null` if [raw] is not a valid transfer QR. */
        fun fromQrString(raw: String): TransferQrPayload? = try {
            val o = JSONObject(raw)
            TransferQrPayload(
                endpointName = o.getString("endpointName"),
                sessionSecretB64 = o.getString("sessionSecretB64"),
            )
        } catch (e: Exception) {
            // Missing keys, non-string values or malformed JSON all land here, never throwing to
            // the scanner.
            null
        }
    }
}
