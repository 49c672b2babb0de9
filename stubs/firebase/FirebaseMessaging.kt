/*
 * Stands in for Firebase Cloud Messaging's client (com.google.firebase.messaging), which is not
 * served: getInstance().token gives this device's push token. The token is made on the device
 * (random, once per process) instead of by Google's servers; nothing is pushed through it.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private val deviceToken: String by lazy {
        val bytes = ByteArray(96).also { SecureRandom().nextBytes(it) }
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    val token: Task<String>
        get() = Task.forResult(deviceToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
