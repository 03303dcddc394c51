/*
 * Suspending task with an empty body; calling it returns immediately.
 */
package com.seltevik.kaleri

suspend fun sendLogsTask() {
}
