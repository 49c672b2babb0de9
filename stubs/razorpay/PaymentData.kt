/*
 * Stand-in for Razorpay's PaymentData (com.razorpay): what a checkout reports about a payment.
 */
package com.razorpay

class PaymentData(
    val orderId: String? = null,
    val paymentId: String? = null,
    val signature: String? = null,
)
