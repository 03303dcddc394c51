/*
 * Checks on the IO dispatcher whether the main address is reachable, then calls onResult back in
 * the caller's context.
 */
package com.seltevik.kaleri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun probeMainAddress(
    onResult: (Boolean) -> Unit,
    activity: MainActivity,
) {
    val result = withContext(Dispatchers.IO) { activity.isMainAddressReachable() }
    onResult(result)
}
