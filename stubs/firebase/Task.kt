/*
 * Stands in for Google Play services' Task (com.google.android.gms.tasks), which is not served:
 * the members the app calls on the Task that FirebaseMessaging.getInstance().token returns.
 * This Task is already complete when handed out, so a listener runs as it is added.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<TResult> private constructor(private val result: TResult?, private val error: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener.onSuccess(result as TResult)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        if (error != null) listener.onFailure(error)
        return this
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)

        fun <T> forException(error: Exception): Task<T> = Task(null, error)
    }
}
