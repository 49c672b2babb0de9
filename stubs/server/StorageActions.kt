/*
 * Stand-in server actions for backup and device transfer: the backup bundle (the account's key
 * material the server keeps) and the identity key a new device publishes after a transfer.
 */
package stubserver

import org.json.JSONObject

object StorageActions : StubActions {
    override fun register(routes: Routes) {
        routes.signedIn("getBackupBundle") { _, me ->
            ok("bundle" to JSONObject()
                .put("username", me.username ?: JSONObject.NULL)
                .put("publicKeyJwk", me.publicKeyJwk ?: JSONObject.NULL)
                .put("wrappedKey", me.wrappedKey ?: JSONObject.NULL))
        }

        routes.signedIn("rotateKey") { call, me ->
            val key = try {
                JSONObject(call.string("publicKeyJwk"))
            } catch (e: Exception) {
                null
            }
            if (key == null || listOf("kty", "crv", "x", "y").any { key.optString(it).isBlank() }) {
                fail("invalid_public_key")
            } else {
                me.publicKeyJwk = key.toString()
                ok()
            }
        }
    }
}
