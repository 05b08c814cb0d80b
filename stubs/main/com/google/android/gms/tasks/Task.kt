// Stand-in for Google Play services' Task API (com.google.android.gms.tasks), which needs Play
// services on the device: a task that is already complete when it is handed out.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class Task<TResult>(val result: TResult?, val isSuccessful: Boolean) {
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        // Runs the listener at once here, whereas Play services posts it to the main thread.
        listener.onComplete(this)
        return this
    }
}
