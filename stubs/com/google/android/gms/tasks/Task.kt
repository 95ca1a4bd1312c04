// Stand-in for Play services' Task: complete with its result when handed out, so success
// listeners run at once and failure listeners never.
package com.google.android.gms.tasks

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> { listener(result); return this }
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = this
}
