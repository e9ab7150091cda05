// Stand-in for Firebase's installations service (app/effects ServiceCallable kind 3 runs its id
// lookup on a worker): [a] gives the installation's id, made once.
package com.google.firebase.installations

import java.util.UUID

class FirebaseInstallations {
    companion object {
        @JvmStatic
        fun a(installations: FirebaseInstallations): String = synchronized(installations) {
            installations.id ?: UUID.randomUUID().toString().also { installations.id = it }
        }
    }

    private var id: String? = null
}
