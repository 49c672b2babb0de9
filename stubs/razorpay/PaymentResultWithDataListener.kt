/*
 * Stand-in for Razorpay's PaymentResultWithDataListener (com.razorpay): the activity that opens a
 * checkout receives its answer through this.
 */
package com.razorpay

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?)
    fun onPaymentError(code: Int, description: String?, paymentData: PaymentData?)
}
