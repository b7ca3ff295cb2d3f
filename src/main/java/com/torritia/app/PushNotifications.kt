/*
 * Registers a default-importance notification channel whose id, name and description come from
 * string resources.
 */
package com.torritia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object PushNotifications {
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            context.getString(R.string.push_notification_channel_id),
            context.getString(R.string.push_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = context.getString(R.string.push_notification_channel_description)
        // If the manager service is null, the safe call skips registration.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
