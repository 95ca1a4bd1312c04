// Stand-in for Firebase's FirebaseMessaging client.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Unlike Firebase, the token here is made locally instead of being fetched from its servers.
 */
class FirebaseMessaging private constructor() {
    /** This install's registration token: made once at random, the same for the whole process. */
    val token = Task(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
