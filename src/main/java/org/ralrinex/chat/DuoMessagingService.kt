/*
 * Turns incoming push data messages into one notification per conversation that opens MainActivity
 * on that conversation, and saves refreshed push tokens to the same preferences file and key that
 * MainActivity writes. A message without conversation_id or body is dropped with no notification.
 */
package org.ralrinex.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DuoMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        val cid = d["conversation_id"] ?: return
        val body = d["body"] ?: return
        // Only the literal string "0" turns sound or vibration off, and a missing key keeps it on;
        // for example, sound "0" with no vibration key gives channel id duochat_01.
        val sound = d["sound"] != "0"
        val vibrate = d["vibration"] != "0"
        // One channel per sound/vibration combination, since channel settings are fixed once created
        val channelId = "duochat_${if (sound) 1 else 0}${if (vibrate) 1 else 0}" 
        val nm = getSystemService(NotificationManager::class.java)
        // setSound(null, null) is applied only to the channels whose id has a 0 in the sound
        // position, which keeps them silent.
        nm.createNotificationChannel(NotificationChannel(channelId, "DuoChat messages", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(vibrate); if(!sound)setSound(null,null) })
        val intent = Intent(this, MainActivity::class.java).putExtra("conversation_id", cid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the conversation's hash, so FLAG_UPDATE_CURRENT replaces only the
        // extras of that conversation's pending intent.
        val pi = PendingIntent.getActivity(this, cid.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(d["title"] ?: "DuoChat")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setGroup("chat_$cid")
            .build()
        // The notification id is the same hash, so a newer message in a conversation replaces its
        // earlier notification instead of adding another.
        nm.notify(cid.hashCode(), n)
    }
    override fun onNewToken(t: String) {
        getSharedPreferences("duochat_native", MODE_PRIVATE).edit().putString("fcm_token", t).apply()
    }
}
