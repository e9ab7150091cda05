// Stand-in for the sign-in plug-in's renamed holder of an app's auth state (app/bridge/DispatchRunnable
// kind 26): the user signed in, if any.
package auth

import com.google.firebase.auth.FirebaseUser

class AuthHolder(@JvmField var currentUser: FirebaseUser?)
