/*
 * Sends logs through the activity and prints any exception instead of rethrowing it.
 */
package com.seltevik.kaleri

suspend fun sendLogs(activity: MainActivity, logs: String) {
    try {
        activity.sendLogsToServer(logs)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
