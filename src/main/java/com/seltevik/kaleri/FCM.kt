/*
 * Firebase messaging service that saves each new push token in shared preferences under "fcm" and
 * turns incoming messages into a notification that opens MainActivity. The data payload's "page"
 * value is passed to the activity as an extra, or "main" when there is none.
 */
package com.seltevik.kaleri

import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCM : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.e("test", token)
        SharedPreferencesHelper(applicationContext).sharedPreferencesSave("fcm", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val from = remoteMessage.from!!
        Log.e("test", "from:$from")

        // page stays null when there is no data payload, and the intent then falls back to "main".
        var page: String? = null
        if (remoteMessage.data.isNotEmpty()) {
            page = remoteMessage.data["page"]
            Log.e("test", "Message data payload: " + remoteMessage.data)
        }
        val intent = Intent(applicationContext, MainActivity::class.java).putExtra("page", page ?: "main")
        if (remoteMessage.notification != null) {
            val title = remoteMessage.notification!!.title
            val body = remoteMessage.notification!!.body
            // Only messages with a notification part show anything. Fixed id 1 makes each replace
            // the last, and a missing title or body shows as empty.
            NotificationHelper.notifyNotif(1, applicationContext, title.orEmpty(), body.orEmpty(), intent)
        }
        if (remoteMessage.notification != null) {
            Log.e("test", "Message Notification Body: " + remoteMessage.notification!!.title)
        }
    }
}
