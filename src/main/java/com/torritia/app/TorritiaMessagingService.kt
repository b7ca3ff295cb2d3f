/*
 * Shows an incoming Firebase push message as a system notification that opens MainActivity. It
 * posts nothing for data-only messages, for a missing POST_NOTIFICATIONS grant on Android 13 and
 * later, or when notifications are disabled for the app. The channel is created before the
 * notification is built. The notification is posted under a tag, so messages with the same tag
 * replace each other.
 */
package com.torritia.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

class TorritiaMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification ?: return
        val canPostNotifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!canPostNotifications) return

        val manager = getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) return
        PushNotifications.createChannel(this)

        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN),
            PendingIntent.FLAG_IMMUTABLE
        )
        val androidNotification = NotificationCompat.Builder(
            this,
            getString(R.string.push_notification_channel_id)
        )
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(notification.title ?: getString(R.string.app_name))
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // With the id fixed at 0, the tag alone decides replacement. When a message has neither a
        // tag nor a message id, a random UUID keeps each notification separate.
        val tag = notification.tag ?: message.messageId ?: UUID.randomUUID().toString()
        manager.notify(tag, 0, androidNotification)
    }
}
