// Stand-in for the sign-in service's user (app/bridge/DispatchRunnable kind 26). No sign-in service is
// reachable here, so asking for an id token fails.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forException(FirebaseException("no sign-in service for $uid"))
}

class GetTokenResult(val token: String?, val expirationTimestamp: Long)

class FirebaseException(message: String) : Exception(message)
