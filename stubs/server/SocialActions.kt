/*
 * Stand-in server actions for people: search among discoverable users, paged suggestions,
 * the friends list (adding is one-sided), and blocking. A block hides both users from each
 * other's search and suggestions, ends their friendship and refuses a new one.
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject

object SocialActions : StubActions {

    private const val MAX_RESULTS = 20
    private const val MAX_PAGE = 50

    /** User id → ids of the users they added as friends / blocked, in the order added. */
    private class SocialState {
        val friends = HashMap<String, LinkedHashSet<String>>()
        val blocked = HashMap<String, LinkedHashSet<String>>()
    }

    private fun StubState.social() = area("Social") { SocialState() }

    /** True when either user has blocked the other (other areas refuse contact on this). */
    fun isBlockedBetween(state: StubState, a: StubUser, b: StubUser): Boolean {
        val blocked = state.social().blocked
        return blocked[a.id]?.contains(b.id) == true || blocked[b.id]?.contains(a.id) == true
    }

    private fun userJson(server: StubServer, user: StubUser): JSONObject =
        ProfileActions.profileJson(server, user, own = false)

    /** Users [me] may come across: named, discoverable, not [me], no block either way. */
    private fun visibleTo(state: StubState, me: StubUser): List<StubUser> = state.users.values.filter {
        it.username != null && it.discoverable && it.id != me.id && !isBlockedBetween(state, me, it)
    }

    override fun register(routes: Routes) {
        routes.signedIn("searchUsers") { call, me ->
            val query = call.string("query").trim().lowercase().removePrefix("@")
            val found = if (query.isEmpty()) emptyList() else visibleTo(call.state, me)
                .filter { it.username!!.contains(query) || it.displayName.lowercase().contains(query) }
                .sortedBy { if (it.username == query) 0 else if (it.username!!.startsWith(query)) 1 else 2 }
                .take(MAX_RESULTS)
            ok("results" to JSONArray(found.map { userJson(call.server, it) }))
        }

        routes.signedIn("getSuggestedUsers") { call, me ->
            val friends = call.state.social().friends[me.id].orEmpty()
            val offset = call.int("offset").coerceAtLeast(0)
            val limit = call.int("limit", 15).coerceIn(1, MAX_PAGE)
            val page = visibleTo(call.state, me)
                .filter { it.id !in friends }
                .sortedByDescending { it.createdAt }
                .drop(offset).take(limit)
            ok("suggestions" to JSONArray(page.map { userJson(call.server, it) }))
        }

        routes.signedIn("getFriends") { call, me ->
            val friends = call.state.social().friends[me.id].orEmpty().mapNotNull { call.state.users[it] }
            ok("friends" to JSONArray(friends.map { userJson(call.server, it) }))
        }

        routes.signedIn("addFriend") { call, me ->
            val other = call.state.userByUsername(call.string("username"))
            when {
                other == null -> fail("user_not_found")
                other.id == me.id -> fail("cannot_add_self")
                isBlockedBetween(call.state, me, other) -> fail("blocked")
                else -> {
                    call.state.social().friends.getOrPut(me.id) { LinkedHashSet() } += other.id
                    ok()
                }
            }
        }

        routes.signedIn("removeFriend") { call, me ->
            val other = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            call.state.social().friends[me.id]?.remove(other.id)
            ok()
        }

        routes.signedIn("getBlocked") { call, me ->
            val names = call.state.social().blocked[me.id].orEmpty().mapNotNull { call.state.users[it]?.username }
            ok("blocked" to JSONArray(names))
        }

        routes.signedIn("blockUser") { call, me ->
            val social = call.state.social()
            val other = call.state.userByUsername(call.string("username"))
            when {
                other == null -> fail("user_not_found")
                other.id == me.id -> fail("cannot_block_self")
                else -> {
                    social.blocked.getOrPut(me.id) { LinkedHashSet() } += other.id
                    social.friends[me.id]?.remove(other.id)
                    social.friends[other.id]?.remove(me.id)
                    ok()
                }
            }
        }

        routes.signedIn("unblockUser") { call, me ->
            val other = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            call.state.social().blocked[me.id]?.remove(other.id)
            ok()
        }
    }
}
