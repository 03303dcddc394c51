/*
 * Feeds FCM messages to the app's messaging service. It checks the stored token, the notification
 * the service posts, and the page a tap on that notification loads.
 */
package com.seltevik.kaleri

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : WithPortal() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val fcm by lazy { Robolectric.buildService(FCM::class.java).create().get() }

    /**
     * Builds a message as FCM delivers it. Setting gcm.n.e to 1 with a title and body makes a
     * notification message, while a null title leaves a data-only one.
     */
    private fun deliver(title: String?, vararg data: Pair<String, String>) {
        val message = Bundle().apply {
            putString("from", "/topics/general")
            if (title != null) {
                putString("gcm.n.e", "1")
                putString("gcm.n.title", title)
                putString("gcm.n.body", "B")
            }
            data.forEach { (key, value) -> putString(key, value) }
        }
        fcm.onMessageReceived(RemoteMessage(message))
    }

    /** Taps notification 1 and returns what the MainActivity it opens loads. */
    private fun tap(): String? = startMain(shadowOf(notifications.getNotification(1).contentIntent).savedIntent).get().loaded

    @Test
    fun aNotificationOpensThePageItNames() {
        fcm.onNewToken("token-2")
        assertEquals("token-2", SharedPreferencesHelper(app).sharedPreferencesLoad("fcm", ""))

        // On tap, a page value is loaded under BASE_WEB_URL; without one, the tap loads the main
        // address.
        deliver("T", "page" to "dashboard/subscription")
        val shown = notifications.getNotification(1)
        assertEquals("T" to "B", shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("${App.BASE_WEB_URL}/dashboard/subscription", tap())

        deliver("T")
        assertEquals(App.MAIN_ADDRESS, tap())

        // A message with a body and no title still posts, again under id 1, replacing the last
        // one.
        val bodyOnly = Bundle().apply { putString("from", "/topics/general"); putString("gcm.n.e", "1"); putString("gcm.n.body", "B2") }
        fcm.onMessageReceived(RemoteMessage(bodyOnly))
        assertEquals("B2", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aDataOnlyMessagePostsNothing() {
        deliver(null, "page" to "dashboard/subscription")
        // Nothing is posted without a notification part, even when a page value is present.
        assertEquals(0, notifications.allNotifications.size)
    }
}
