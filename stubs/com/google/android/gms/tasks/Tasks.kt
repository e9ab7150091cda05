// Stand-in for Play services tasks (com.google.android.gms.tasks), which no registry here serves.
package com.google.android.gms.tasks

abstract class Task<T>

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class TaskCompletionSource<T>
