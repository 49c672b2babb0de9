/*
 * Stand-in server actions for groups: creating, joining by code, invites, the admin actions,
 * the group photo, the group key version with its pending rotations, sender-key distribution and
 * the encrypted group messages. The server only relays wrapped keys and ciphertext; it reads
 * neither. A free account may own one group; a group holds up to 200 members.
 */
package stubserver

import android.util.Base64
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object GroupsActions : StubActions {

    private const val MAX_MEMBERS = 200
    private const val FREE_GROUPS = 1

    private class Member(var role: String, val joinedAt: Long)

    private class SenderKey(val keyVersion: Int, val chainIndex: Int, val wrapped: String)

    private class GroupMessage(
        val id: Long,
        val senderId: String,
        val keyVersion: Int,
        val chainIndex: Int,
        val ciphertext: String,
        val clientMsgId: String,
        val time: Long,
    )

    private class Group(val id: String, var name: String, var description: String, val ownerId: String) {
        /** User id → membership, in the order joined. */
        val members = LinkedHashMap<String, Member>()
        var joinEnabled = true
        var joinCode = ""
        var keyVersion = 1
        /** Set when membership changed; an admin's next catch-up rotates the key. */
        var pendingRotation = false
        var photoPath: String? = null
        var sendPermission = "all"
        /** (sender id, recipient id, key version) → the sender's chain wrapped for the recipient. */
        val senderKeys = HashMap<Triple<String, String, Int>, SenderKey>()
        val messages = ArrayList<GroupMessage>()

        fun isAdmin(user: StubUser) = members[user.id]?.role == "admin"
    }

    private class Invite(val id: Long, val groupId: String, val fromId: String, val toId: String)

    private class JoinRequest(val id: Long, val groupId: String, val userId: String)

    private class GroupsState {
        val groups = LinkedHashMap<String, Group>()
        val invites = LinkedHashMap<Long, Invite>()
        val joinRequests = LinkedHashMap<Long, JoinRequest>()
        var nextId = 1L
    }

    private fun StubState.groups() = area("Groups") { GroupsState() }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun newJoinCode(state: StubState) = state.randomId(4).uppercase()

    /** The group named by "groupId" when [me] is in it; else the failure to answer with. */
    private fun memberGroup(call: ActionCall, me: StubUser): Pair<Group?, JSONObject?> {
        val group = call.state.groups().groups[call.string("groupId")] ?: return null to fail("group_not_found")
        if (me.id !in group.members) return null to fail("not_member")
        return group to null
    }

    private fun adminGroup(call: ActionCall, me: StubUser): Pair<Group?, JSONObject?> {
        val (group, failure) = memberGroup(call, me)
        if (group == null) return null to failure
        if (!group.isAdmin(me)) return null to fail("not_admin")
        return group to null
    }

    private fun addMember(group: Group, user: StubUser, now: Long) {
        group.members[user.id] = Member("member", now)
        group.pendingRotation = true
    }

    private fun dropMember(state: GroupsState, group: Group, userId: String) {
        group.members.remove(userId)
        group.senderKeys.keys.removeAll { it.first == userId || it.second == userId }
        group.pendingRotation = true
        // A group never stays without an admin: the longest-standing member takes over.
        if (group.members.isNotEmpty() && group.members.values.none { it.role == "admin" }) {
            group.members.values.first().role = "admin"
        }
        if (group.members.isEmpty()) deleteGroup(state, group)
    }

    private fun deleteGroup(state: GroupsState, group: Group) {
        state.groups.remove(group.id)
        state.invites.values.removeAll { it.groupId == group.id }
        state.joinRequests.values.removeAll { it.groupId == group.id }
    }

    private fun byCode(call: ActionCall): Group? {
        val code = call.string("code").trim()
        if (code.isEmpty()) return null
        return call.state.groups().groups.values.firstOrNull { it.joinEnabled && it.joinCode.equals(code, ignoreCase = true) }
    }

    private fun username(state: StubState, userId: String) = state.users[userId]?.username ?: ""

    override fun register(routes: Routes) {
        routes.signedIn("createGroup") { call, me ->
            val name = call.string("name").trim()
            if (name.isEmpty()) return@signedIn fail("name_required")
            val state = call.state.groups()
            val owned = state.groups.values.count { it.ownerId == me.id }
            if (me.tier == "free" && owned >= FREE_GROUPS) return@signedIn fail("group_limit_reached")
            val group = Group(call.state.randomId(), name, call.string("description").trim(), me.id)
            group.members[me.id] = Member("admin", call.state.now())
            group.joinCode = newJoinCode(call.state)
            state.groups[group.id] = group
            ok("groupId" to group.id, "joinCode" to group.joinCode, "keyVersion" to group.keyVersion)
        }

        routes.signedIn("getMyGroups") { call, me ->
            val mine = call.state.groups().groups.values.filter { me.id in it.members }
            ok("groups" to JSONArray(mine.map { g ->
                JSONObject()
                    .put("groupId", g.id)
                    .put("name", g.name)
                    .put("description", g.description)
                    .put("role", g.members[me.id]?.role)
                    .put("memberCount", g.members.size)
                    .put("groupPhotoUrl", g.photoPath?.let { call.server.fileUrl(it) } ?: JSONObject.NULL)
            }))
        }

        routes.signedIn("getGroupInfo") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            val admin = g.isAdmin(me)
            ok("group" to JSONObject()
                .put("name", g.name)
                .put("description", g.description)
                .put("sendPermission", g.sendPermission)
                .put("memberCount", g.members.size)
                .put("isAdmin", admin)
                .put("joinEnabled", g.joinEnabled)
                // The code is an admin's to share.
                .put("joinCode", if (admin) g.joinCode else JSONObject.NULL)
                .put("pendingJoinRequestCount", call.state.groups().joinRequests.values.count { it.groupId == g.id })
                .put("groupPhotoUrl", g.photoPath?.let { call.server.fileUrl(it) } ?: JSONObject.NULL))
        }

        routes.signedIn("getGroupMembers") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            ok(
                "members" to JSONArray(g.members.map { (id, m) ->
                    JSONObject().put("username", username(call.state, id)).put("role", m.role)
                }),
                "keyVersion" to g.keyVersion,
                // Members I haven't handed my chain of this key version to (e.g. who just joined).
                "missingMyKey" to JSONArray(g.members.keys.filter {
                    it != me.id && Triple(me.id, it, g.keyVersion) !in g.senderKeys
                }.map { username(call.state, it) }),
            )
        }

        routes.signedIn("getJoinRequests") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val requests = call.state.groups().joinRequests.values.filter { it.groupId == g.id }
            ok("requests" to JSONArray(requests.map {
                JSONObject().put("requestId", it.id).put("username", username(call.state, it.userId))
            }))
        }

        routes.signedIn("respondJoinRequest") { call, me ->
            val state = call.state.groups()
            val request = state.joinRequests[call.long("requestId")] ?: return@signedIn fail("request_not_found")
            val g = state.groups[request.groupId] ?: return@signedIn fail("group_not_found")
            if (!g.isAdmin(me)) return@signedIn fail("not_admin")
            val user = call.state.users[request.userId]
            if (call.bool("accept") && user != null && user.id !in g.members) {
                if (g.members.size >= MAX_MEMBERS) return@signedIn fail("group_full")
                addMember(g, user, call.state.now())
            }
            state.joinRequests.remove(request.id)
            ok()
        }

        routes.signedIn("setJoinEnabled") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            g.joinEnabled = call.bool("enabled")
            ok("joinEnabled" to g.joinEnabled)
        }

        routes.signedIn("regenerateJoinCode") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            g.joinCode = newJoinCode(call.state)
            ok("joinCode" to g.joinCode)
        }

        routes.signedIn("uploadGroupPhoto") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val mime = call.string("mimeType")
            if (!mime.startsWith("image/")) return@signedIn fail("unsupported_type")
            val bytes = try {
                Base64.decode(call.string("contentBase64"), Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                return@signedIn fail("bad_content")
            }
            if (bytes.isEmpty()) return@signedIn fail("bad_content")
            val path = "groups/${g.id}/photo-${call.state.randomId(6)}.jpg"
            call.state.files[path] = StoredFile(bytes, mime, me.id)
            g.photoPath = path
            ok("groupPhotoUrl" to call.server.fileUrl(path))
        }

        routes.signedIn("inviteToGroup") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val user = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            if (user.id in g.members) return@signedIn fail("already_member")
            if (SocialActions.isBlockedBetween(call.state, me, user)) return@signedIn fail("blocked")
            val state = call.state.groups()
            if (state.invites.values.none { it.groupId == g.id && it.toId == user.id }) {
                val invite = Invite(state.nextId++, g.id, me.id, user.id)
                state.invites[invite.id] = invite
                call.server.nudge(user, "group_message", "groupId" to g.id, "from" to me.username)
            }
            ok()
        }

        routes.signedIn("addGroupMember") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val user = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            if (user.id in g.members) return@signedIn fail("already_member")
            if (SocialActions.isBlockedBetween(call.state, me, user)) return@signedIn fail("blocked")
            if (g.members.size >= MAX_MEMBERS) return@signedIn fail("group_full")
            addMember(g, user, call.state.now())
            ok()
        }

        routes.signedIn("promoteGroupAdmin") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val user = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            val member = g.members[user.id] ?: return@signedIn fail("not_member")
            member.role = "admin"
            ok()
        }

        routes.signedIn("demoteGroupAdmin") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val user = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            val member = g.members[user.id] ?: return@signedIn fail("not_member")
            if (member.role == "admin" && g.members.values.count { it.role == "admin" } == 1) {
                return@signedIn fail("last_admin")
            }
            member.role = "member"
            ok()
        }

        routes.signedIn("removeGroupMember") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            val user = call.state.userByUsername(call.string("username")) ?: return@signedIn fail("user_not_found")
            if (user.id == me.id) return@signedIn fail("cannot_remove_self")
            if (user.id !in g.members) return@signedIn fail("not_member")
            dropMember(call.state.groups(), g, user.id)
            ok()
        }

        routes.signedIn("leaveGroup") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            dropMember(call.state.groups(), g, me.id)
            ok()
        }

        routes.signedIn("deleteGroup") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            deleteGroup(call.state.groups(), g)
            ok()
        }

        routes.signedIn("getGroupInvites") { call, me ->
            val state = call.state.groups()
            val mine = state.invites.values.filter { it.toId == me.id && state.groups[it.groupId] != null }
            ok("invites" to JSONArray(mine.map {
                JSONObject()
                    .put("inviteId", it.id)
                    .put("groupId", it.groupId)
                    .put("groupName", state.groups[it.groupId]?.name)
                    .put("invitedBy", username(call.state, it.fromId))
            }))
        }

        routes.signedIn("respondGroupInvite") { call, me ->
            val state = call.state.groups()
            val invite = state.invites[call.long("inviteId")]
            if (invite == null || invite.toId != me.id) return@signedIn fail("invite_not_found")
            val g = state.groups[invite.groupId] ?: return@signedIn fail("group_not_found")
            if (!call.bool("accept")) {
                state.invites.remove(invite.id)
                return@signedIn ok()
            }
            if (me.id !in g.members) {
                if (g.members.size >= MAX_MEMBERS) return@signedIn fail("group_full")
                addMember(g, me, call.state.now())
            }
            state.invites.remove(invite.id)
            ok("groupId" to g.id, "keyVersion" to g.keyVersion)
        }

        routes.signedIn("getJoinPreview") { call, me ->
            val g = byCode(call) ?: return@signedIn fail("invalid_code")
            ok("groupId" to g.id, "name" to g.name, "memberCount" to g.members.size, "alreadyMember" to (me.id in g.members))
        }

        routes.signedIn("joinGroupByCode") { call, me ->
            val g = byCode(call) ?: return@signedIn fail("invalid_code")
            if (me.id in g.members) return@signedIn fail("already_member")
            if (g.members.size >= MAX_MEMBERS) return@signedIn fail("group_full")
            addMember(g, me, call.state.now())
            ok("groupId" to g.id, "keyVersion" to g.keyVersion)
        }

        routes.signedIn("requestGroupRekey") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            g.pendingRotation = true
            ok()
        }

        routes.signedIn("rotateGroupKey") { call, me ->
            val (g, failure) = adminGroup(call, me)
            if (g == null) return@signedIn failure!!
            g.keyVersion += 1
            g.pendingRotation = false
            ok("keyVersion" to g.keyVersion)
        }

        routes.signedIn("getPendingRotations") { call, me ->
            val pending = call.state.groups().groups.values.filter { it.pendingRotation && it.isAdmin(me) }
            ok("groupIds" to JSONArray(pending.map { it.id }))
        }

        routes.signedIn("distributeSenderKey") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            val keyVersion = call.int("keyVersion")
            val chainIndex = call.int("chainIndex")
            if (keyVersion != g.keyVersion) return@signedIn fail("stale_key_version")
            val keys = try { JSONArray(call.string("keys")) } catch (e: Exception) { return@signedIn fail("bad_request") }
            for (i in 0 until keys.length()) {
                val k = keys.optJSONObject(i) ?: continue
                val recipient = call.state.userByUsername(k.optString("recipient")) ?: continue
                if (recipient.id !in g.members || recipient.id == me.id) continue
                // The same chain sent again further on is not kept, so it never hides the messages
                // before that index; a chain starting earlier (a new one) replaces it.
                val slot = Triple(me.id, recipient.id, keyVersion)
                val held = g.senderKeys[slot]
                if (held == null || chainIndex <= held.chainIndex) {
                    g.senderKeys[slot] = SenderKey(keyVersion, chainIndex, k.optString("wrapped"))
                }
            }
            ok()
        }

        routes.signedIn("getSenderKeys") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            val mine = g.senderKeys.filter { (ids, _) -> ids.second == me.id && ids.first in g.members }
            ok("keys" to JSONArray(mine.map { (ids, key) ->
                JSONObject()
                    .put("sender", username(call.state, ids.first))
                    .put("keyVersion", key.keyVersion)
                    .put("wrapped", key.wrapped)
            }))
        }

        routes.signedIn("sendGroupMessage") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            if (g.sendPermission == "admins" && !g.isAdmin(me)) return@signedIn fail("not_allowed")
            if (call.int("keyVersion") != g.keyVersion) return@signedIn fail("stale_key_version")
            val ciphertext = call.string("ciphertext")
            if (ciphertext.isEmpty()) return@signedIn fail("bad_request")
            val message = GroupMessage(
                call.state.groups().nextId++, me.id, call.int("keyVersion"), call.int("chainIndex"),
                ciphertext, call.string("clientMsgId"), call.state.now(),
            )
            g.messages += message
            for (member in g.members.keys.mapNotNull { call.state.users[it] } - me) {
                call.server.nudge(member, "group_message", "groupId" to g.id, "from" to me.username)
            }
            ok("id" to "g${message.id}", "time" to iso(message.time))
        }

        routes.signedIn("getGroupMessages") { call, me ->
            val (g, failure) = memberGroup(call, me)
            if (g == null) return@signedIn failure!!
            // A member sees what was sent since they joined.
            val joinedAt = g.members[me.id]!!.joinedAt
            val visible = g.messages.filter { it.time >= joinedAt }
            ok("messages" to JSONArray(visible.map {
                JSONObject()
                    .put("id", "g${it.id}")
                    .put("sender", username(call.state, it.senderId))
                    .put("keyVersion", it.keyVersion)
                    .put("chainIndex", it.chainIndex)
                    .put("ciphertext", it.ciphertext)
                    .put("clientMsgId", it.clientMsgId)
                    .put("time", iso(it.time))
            }))
        }

        routes.myData { user, data ->
            // The part gets no call, so it reads the state of the server the harness started.
            val state = StubServerHarness.current?.state ?: return@myData
            val mine = state.groups().groups.values.filter { user.id in it.members }
            data.put("groups", JSONArray(mine.map { g ->
                val member = g.members.getValue(user.id)
                JSONObject()
                    .put("name", g.name)
                    .put("role", member.role)
                    .put("code", if (member.role == "admin") g.joinCode else "")
                    .put("joinedAt", iso(member.joinedAt))
                    .put("keyVersion", g.keyVersion)
            }))
            val activity = data.optJSONObject("activity") ?: JSONObject().also { data.put("activity", it) }
            activity.put("groups", mine.size)
        }
    }
}
