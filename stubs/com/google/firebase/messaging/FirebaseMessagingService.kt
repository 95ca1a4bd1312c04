// Stand-in for Firebase's FirebaseMessagingService: it hands on what the push service would.
// Started with NEW_TOKEN it passes on the extra "token", with any other intent (MESSAGING_EVENT)
// a message whose data are the string extras.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Firebase's service runs these callbacks on a worker thread, while this stub runs them
     * synchronously here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == "com.google.firebase.messaging.NEW_TOKEN") intent.getStringExtra("token")?.let(::onNewToken)
        else onMessageReceived(RemoteMessage(extras?.keySet().orEmpty().mapNotNull { k -> extras?.getString(k)?.let { k to it } }.toMap()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}
