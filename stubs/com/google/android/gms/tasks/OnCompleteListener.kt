// Stand-in for Google Play services tasks, as used by Firebase Cloud Messaging (not available here).
package com.google.android.gms.tasks

/** Called once the task has finished, successfully or not. */
fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
