/*
 * Stand-in for Razorpay's checkout (com.razorpay), a payment service that can't be had here.
 * Only the members the app calls. It never takes money: a checkout answers "unpaid" through the
 * activity's PaymentResultWithDataListener.onPaymentError, as when the buyer closes the sheet,
 * unless a test's own call has set [Checkout.paymentAnswer] to pay.
 */
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {

    /**
     * Kept but never read, whereas Razorpay's checkout sends it to start the payment.
     */
    private var keyId: String? = null

    fun setKeyID(keyId: String) {
        this.keyId = keyId
    }

    /**
     * Opens the checkout for options' "order_id". The answer reaches [activity] on the main
     * thread after this returns, as the real sheet's does.
     */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultWithDataListener
            ?: throw IllegalArgumentException("the activity must implement PaymentResultWithDataListener")
        val orderId = options.getString("order_id")
        val payment = paymentAnswer?.invoke(orderId)
        Handler(Looper.getMainLooper()).post {
            if (payment == null) {
                listener.onPaymentError(PAYMENT_CANCELED, null, PaymentData(orderId = orderId))
            } else {
                listener.onPaymentSuccess(payment.paymentId, payment)
            }
        }
    }

    companion object {
        const val PAYMENT_CANCELED = 0

        /**
         * Null (the default): every checkout answers unpaid. Only a test sets this, to pay an
         * order with the payment data it returns.
         */
        @Volatile
        var paymentAnswer: ((orderId: String) -> PaymentData)? = null
    }
}
