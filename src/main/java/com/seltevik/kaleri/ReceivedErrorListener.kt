/*
 * Chooses the overlay after a load error: the error screen when connected, otherwise the
 * no-internet screen.
 */
package com.seltevik.kaleri

class ReceivedErrorListener(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(isConnected: Boolean) {
        if (isConnected) {
            activity.showFrgError()
        } else {
            activity.showFrgNoNet()
        }
    }
}
