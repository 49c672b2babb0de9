/*
 * Stands in for Google Play services' Task (com.google.android.gms.tasks), as far as the Nearby
 * Connections and Firebase Messaging stand-ins hand it back: a finished result that reports its
 * value or its failure to its listeners.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** An operation that has already finished: with [failure] null it succeeded, giving [result]. */
class Task<T> internal constructor(private val failure: Exception?, private val result: T? = null) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        failure?.let { listener.onFailure(it) }
        return this
    }
}
