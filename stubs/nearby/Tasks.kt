/*
 * Stands in for Google Play services' Task (com.google.android.gms.tasks), as far as the Nearby
 * Connections stand-in hands it back: a finished result that reports a failure to its listeners.
 */
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** An operation that has already finished: with [failure] null it succeeded. */
class Task<T> internal constructor(private val failure: Exception?) {
    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { listener.onFailure(it) }
        return this
    }
}
