/*
 * Creates a payment order for a plan on the server, opens a Razorpay checkout for it, and later
 * sends a payment's ids and signature back for verification. Each method makes its server call on
 * an IO coroutine, then switches to the main thread before opening the checkout or calling its
 * callback.
 */
package space.bradenia.app.payments

import android.app.Activity
import com.razorpay.Checkout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import space.bradenia.app.network.ApiClient
import space.bradenia.app.security.AppLockManager

class PaymentManager(private val activity: Activity, private val token: String) {

    fun purchasePlan(plan: String, onOrderFailed: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = ApiClient.call("createPaymentOrder", mapOf(
                "plan" to plan,
                "platform" to "android"
            ), token)

            // A response without an "ok" field counts as failure.
            if (result.optBoolean("ok", false)) {
                withContext(Dispatchers.Main) {
                    // Holds off the app lock for 180,000 ms (three minutes) while the checkout is
                    // in front; any error here is ignored so the checkout still opens.
                    try { AppLockManager.suppressForExternalIntent(180_000L) } catch (_: Exception) {}
                    val checkout = Checkout()
                    // A successful response must hold keyId, orderId, currency and amount;
                    // getString and getInt throw if any is missing.
                    checkout.setKeyID(result.getString("keyId"))

                    val options = JSONObject()
                    options.put("name", "simXmil")
                    options.put("description", "simXmil $plan")
                    options.put("order_id", result.getString("orderId"))
                    options.put("currency", result.getString("currency"))
                    options.put("amount", result.getInt("amount"))

                    try {
                        checkout.open(activity, options)
                    } catch (e: Exception) {
                        // Any launch error becomes the fixed code "checkout_launch_failed".
                        onOrderFailed("checkout_launch_failed")
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    // Falls back to "order_failed" when the server sends no error text.
                    onOrderFailed(result.optString("error", "order_failed"))
                }
            }
        }
    }

    fun verifyPayment(orderId: String, paymentId: String, signature: String, plan: String, onResult: (Boolean, String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = ApiClient.call("verifyPayment", mapOf(
                "orderId" to orderId,
                "paymentId" to paymentId,
                "signature" to signature,
                "plan" to plan
            ), token)

            withContext(Dispatchers.Main) {
                val ok = result.optBoolean("ok", false)
                // The message is the server's error text whenever present, even if ok is true;
                // otherwise it is "verified".
                onResult(ok, result.optString("error", "verified"))
            }
        }
    }
}
