/*
 * Feeds RemoteMessage objects straight to TorritiaMessagingService and reads the posted
 * notifications from the shadow NotificationManager. One test shows a notification message posting
 * on the app's channel, with a title and an intent that opens MainActivity. The other shows that a
 * missing notification permission, a data-only message or switched-off notifications each post
 * nothing.
 */
package com.torritia.app

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.buildService(TorritiaMessagingService::class.java).create().get()

    /**
     * Builds the message from a Bundle of string pairs, the form a received push takes.
     */
    private fun message(vararg values: Pair<String, String>) =
        RemoteMessage(Bundle().apply { values.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun notificationMessagePostsOneThatOpensTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // "gcm.n.e" = "1" marks a notification message, and no title is given here.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "A new story is out", "google.message_id" to "m1"))

        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(app.getString(R.string.push_notification_channel_id), notification.channelId)
        // With no title in the message, the notification is titled "Torritia".
        assertEquals("Torritia", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("A new story is out", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun dataOnlyMissingPermissionOrSwitchedOffPostNothing() {
        // Sent before the notification permission is granted, so nothing is posted.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "Body"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without the notification keys the message is data only and posts nothing.
        service.onMessageReceived(message("story" to "12"))
        // Notifications are switched off for the app, so even a full notification message posts
        // nothing.
        shadowOf(manager).setNotificationsEnabled(false)
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "Body"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
