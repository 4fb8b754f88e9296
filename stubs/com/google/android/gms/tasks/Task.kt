// Stand-in for Google Play services tasks, as used by Firebase Cloud Messaging (not available here).
package com.google.android.gms.tasks

/** A finished piece of work: its result, or the exception that stopped it. */
class Task<TResult>(val result: TResult?, val exception: Exception?) {

    val isSuccessful: Boolean get() = exception == null

    /** The task has already finished, so the listener is called at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}
