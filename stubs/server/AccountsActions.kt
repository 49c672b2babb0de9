/*
 * Stand-in server actions for the account's devices, the key backup download and plan payments:
 * registerDevice, getDevices, revokeDevice, getKeyBackup, createPaymentOrder, verifyPayment, and
 * the devices/payments parts of getMyData.
 * Payments follow the billing rule of the stand-ins: an order is unpaid unless a test marks it
 * paid (StubState.markOrderPaid); verifyPayment upgrades the tier only for such an order.
 */
package stubserver

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object AccountsActions : StubActions {

    /** Plans on sale: key → price in paise. */
    private val PLAN_PRICES = mapOf("paid449" to 44_900)
    private const val KEY_ID = "rzp_test_stand_in"

    class DeviceRecord(val deviceId: String, var label: String, var userAgent: String, val firstSeen: Long) {
        var lastSeen: Long = firstSeen
    }

    class Order(val orderId: String, val userId: String, val plan: String, val amountPaise: Int, val createdAt: Long) {
        var status: String = "created"
    }

    class AccountsState {
        /** userId → (deviceId → record), in registration order. */
        val devices = HashMap<String, LinkedHashMap<String, DeviceRecord>>()
        val orders = LinkedHashMap<String, Order>()
    }

    private fun ActionCall.accounts() = state.area("Accounts") { AccountsState() }

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /** The device's last activity: its own record or the latest of its sessions. */
    private fun lastSeen(state: StubState, userId: String, device: DeviceRecord): Long =
        state.sessions.values.filter { it.userId == userId && it.deviceId == device.deviceId }
            .maxOfOrNull { it.lastActiveAt }?.coerceAtLeast(device.lastSeen) ?: device.lastSeen

    override fun register(routes: Routes) {
        routes.signedIn("registerDevice") { call, me ->
            val deviceId = call.string("deviceId")
            if (deviceId.isBlank()) return@signedIn fail("missing_device_id")
            val mine = call.accounts().devices.getOrPut(me.id) { LinkedHashMap() }
            val record = mine.getOrPut(deviceId) {
                DeviceRecord(deviceId, call.string("label"), call.string("userAgent"), call.state.now())
            }
            record.label = call.string("label").ifBlank { record.label }
            record.userAgent = call.string("userAgent").ifBlank { record.userAgent }
            record.lastSeen = call.state.now()
            ok()
        }

        routes.signedIn("getDevices") { call, me ->
            val devices = JSONArray()
            for (device in call.accounts().devices[me.id]?.values.orEmpty()) {
                devices.put(JSONObject()
                    .put("deviceId", device.deviceId)
                    .put("label", device.label)
                    .put("userAgent", device.userAgent)
                    .put("firstSeen", iso(device.firstSeen))
                    .put("lastSeen", iso(lastSeen(call.state, me.id, device)))
                    .put("isActiveSession", call.state.sessions.values.any { it.userId == me.id && it.deviceId == device.deviceId }))
            }
            ok("devices" to devices)
        }

        routes.signedIn("revokeDevice") { call, me ->
            val deviceId = call.string("deviceId")
            call.accounts().devices[me.id]?.remove(deviceId) ?: return@signedIn fail("device_not_found")
            // Every session of that device ends, so its token stops working.
            call.state.sessions.values.removeAll { it.userId == me.id && it.deviceId == deviceId }
            ok()
        }

        routes.signedIn("getKeyBackup") { _, me ->
            ok("wrappedKey" to (me.wrappedKey ?: ""))
        }

        routes.signedIn("createPaymentOrder") { call, me ->
            val plan = call.string("plan")
            val price = PLAN_PRICES[plan] ?: return@signedIn fail("invalid_plan")
            if (me.tier != "free") return@signedIn fail("downgrade_not_allowed")
            val order = Order("order_" + call.state.randomId(7), me.id, plan, price, call.state.now())
            call.accounts().orders[order.orderId] = order
            ok("keyId" to KEY_ID, "orderId" to order.orderId, "currency" to "INR", "amount" to price)
        }

        routes.signedIn("verifyPayment") { call, me ->
            val order = call.accounts().orders[call.string("orderId")]
            when {
                order == null || order.userId != me.id || order.plan != call.string("plan") -> fail("invalid_plan")
                call.string("paymentId").isBlank() || call.string("signature").isBlank() -> fail("signature_mismatch")
                // The billing rule: only an order a test marked paid was paid.
                order.orderId !in call.state.paidOrders -> {
                    order.status = "failed"
                    fail("verification_failed")
                }
                else -> {
                    order.status = "paid"
                    me.tier = order.plan
                    ok("tier" to me.tier)
                }
            }
        }

        routes.myData { user, data ->
            // The part gets no call, so it reads the state of the server the harness started.
            val state = StubServerHarness.current?.state ?: return@myData
            val accounts = state.area("Accounts") { AccountsState() }
            val devices = JSONArray()
            for (device in accounts.devices[user.id]?.values.orEmpty()) {
                devices.put(JSONObject()
                    .put("label", device.label)
                    .put("lastSeen", iso(lastSeen(state, user.id, device)))
                    .put("firstSeen", iso(device.firstSeen))
                    .put("appVersion", device.userAgent.substringAfter('/', "")))
            }
            val payments = JSONArray()
            for (order in accounts.orders.values.filter { it.userId == user.id }) {
                payments.put(JSONObject()
                    .put("month", iso(order.createdAt).take(7))
                    .put("plan", order.plan)
                    .put("status", order.status)
                    .put("amount", "₹" + order.amountPaise / 100)
                    .put("createdAt", iso(order.createdAt)))
            }
            data.put("devices", devices).put("payments", payments)
            val activity = data.optJSONObject("activity") ?: JSONObject().also { data.put("activity", it) }
            activity.put("devices", devices.length()).put("payments", payments.length())
        }
    }
}
