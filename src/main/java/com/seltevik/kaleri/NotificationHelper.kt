/*
 * Posts a notification on the "general" channel whose tap opens the given intent as an activity.
 * Channels exist only from API 26, so one is created there on each call before the PendingIntent
 * and the notification are built.
 */
package com.seltevik.kaleri

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

object NotificationHelper {
    private const val CHANNEL_ID = "general"

    /**
     * Shows title and body under id; a tap starts intent.
     */
    fun notifyNotif(id: Int, context: Context, title: String, body: String, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                ExternalSyntheticApiModelOutline0.createChannel(
                    CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // The id is also the request code, so each id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT puts the new intent's extras into one that already exists. Posting
        // again under the same id replaces the shown notification.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(id, notification)
    }
}
