/*
 * Static wrappers that build a NotificationChannel, request runtime permissions through the
 * activity, and do nothing in noop.
 */
package com.seltevik.kaleri

import android.app.NotificationChannel

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun requestPermissions(activity: MainActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }

    @JvmStatic
    fun noop() {
    }
}
