/*
 * Runs DuoMessagingService under Robolectric by starting it with intents shaped the way the stub
 * FirebaseMessagingService reads them. It then checks what NotificationManager shows and what is
 * saved to shared preferences. push turns string pairs into the message data, and deliver creates
 * the service and starts it once.
 */
package org.ralrinex.chat

import android.app.Notification
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DuoMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * Read afresh on each access, so it reflects every push made so far.
     */
    private val shown get() = shadowOf(manager).allNotifications

    private fun deliver(intent: Intent) = Robolectric.buildService(DuoMessagingService::class.java, intent).create().startCommand(0, 1)
    private fun push(vararg data: Pair<String, String>) =
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (k, v) -> putExtra(k, v) } })
    /**
     * A missing extra reads as "null" instead of failing, because toString on a null CharSequence
     * gives that text.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test fun pushedMessageIsShown() {
        push("conversation_id" to "c7", "body" to "Hello", "title" to "Ann", "sound" to "0", "vibration" to "1")
        val n = shown.single()
        // The channel id spells the sound flag and then the vibration flag: sound 0 and vibration
        // 1 give duochat_01.
        assertEquals(listOf("Ann", "Hello", "Hello", "duochat_01"), listOf(n.text(EXTRA_TITLE), n.text(EXTRA_TEXT), n.text(Notification.EXTRA_BIG_TEXT), n.channelId))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to "c7", tap.component?.className to tap.getStringExtra("conversation_id"))
    }

    @Test fun payloadPicksChannelTitleAndReplacement() {
        push("conversation_id" to "c1", "body" to "first")
        // This is the same conversation as the push above, so it replaces the first c1
        // notification instead of adding a second one.
        push("conversation_id" to "c1", "body" to "second", "sound" to "0", "vibration" to "0")
        // Only "0" turns a flag off, so sound "off" still counts as on and gives duochat_11.
        push("conversation_id" to "c2", "body" to "other", "sound" to "off")
        // This push and the next lack a conversation_id or a body, and neither shows anything.
        push("body" to "no chat")
        push("conversation_id" to "c3")
        assertEquals(listOf("second duochat_00", "other duochat_11"), shown.map { it.text(EXTRA_TEXT) + " " + it.channelId })
        // Without a title, the notification falls back to DuoChat.
        assertEquals("DuoChat", shown[0].text(EXTRA_TITLE))
        val quiet = manager.getNotificationChannel("duochat_00")
        assertTrue(quiet.sound == null && !quiet.shouldVibrate() && manager.getNotificationChannel("duochat_11").shouldVibrate())
    }

    @Test fun newTokenIsStored() {
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-42"))
        assertEquals("t-42", app.getSharedPreferences("duochat_native", 0).getString("fcm_token", null))
    }
}
