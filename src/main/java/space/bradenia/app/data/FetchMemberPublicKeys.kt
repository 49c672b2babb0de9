/*
 * Loads each member's public key from the server on the IO dispatcher and adds each successfully
 * parsed key to the caller's map, keyed by username. A member whose lookups both fail is logged as
 * an incomplete rotation and gets no map entry. Results are awaited in member order, so the map is
 * only written from the calling coroutine.
 */
package space.bradenia.app.data

import java.security.PublicKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONObject

import space.bradenia.app.crypto.BradeniaCrypto
import space.bradenia.app.data.GroupChatRepository.GroupMemberSummary
import space.bradenia.app.network.ApiClient
import space.bradenia.app.robot.PrabhV1Robot

internal suspend fun CoroutineScope.fetchMemberPublicKeys(
    members: List<GroupMemberSummary>,
    publicKeysByUsername: MutableMap<String, PublicKey>,
    token: String,
    repository: GroupChatRepository
) {
    // Fetch and import each member's public key in parallel.
    // The lookup is retried once if the first response is not ok.
    val keyJobs = members.map { member ->
        async(Dispatchers.IO) {
            var keyResp = ApiClient.call("getPublicKey", mapOf("username" to member.username), token)
            if (!keyResp.optBoolean("ok", false)) {
                keyResp = ApiClient.call("getPublicKey", mapOf("username" to member.username), token)
            }
            // Reached after two not-ok responses, and a missing "ok" field counts as not ok.
            if (!keyResp.optBoolean("ok", false)) {
                PrabhV1Robot.logError(
                    repository.context,
                    "group_rotate",
                    "Missing public key for @${member.username} — rotation incomplete",
                    "groups"
                )
                return@async null
            }
            try {
                val jwk = JSONObject(keyResp.getString("publicKeyJwk"))
                // Only kty, crv, x and y are passed on, and if one is missing or the JSON is bad,
                // the catch below returns null for this member.
                member.username to BradeniaCrypto.jwkToPublicKey(mapOf("kty" to jwk.getString("kty"), "crv" to jwk.getString("crv"), "x" to jwk.getString("x"), "y" to jwk.getString("y")))
            } catch (e: Exception) {
                null
            }
        }
    }
    keyJobs.forEach { job ->
        val pair = try { job.await() } catch (e: Exception) { null }
        pair?.let { (username, key) ->
            publicKeysByUsername[username] = key
        }
    }
}
