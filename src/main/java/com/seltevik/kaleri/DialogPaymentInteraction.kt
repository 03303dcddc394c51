/*
 * Connects the payment dialog's callbacks to MainActivity's overlay fragments and WebView. A
 * finished payment loads the subscription page with success=true and the given time as ref, but
 * only when online; otherwise the no-internet overlay appears.
 */
package com.seltevik.kaleri

class DialogPaymentInteraction(private val activity: MainActivity) : DialogPayment.Interaction {
    /**
     * Hides the error, no-internet and loading overlays so none stays over the WebView after the
     * dialog closes.
     */
    override fun onDismiss() {
        activity.apply {
            hideFrgError()
            hideNoNet()
            hideFrgLoading()
        }
    }

    override fun onHideLoading() {
        activity.hideFrgLoading()
    }

    override fun onPayDone(time: String) {
        // Without a connection the page load is skipped and the no-internet overlay is shown
        // instead.
        if (activity.checkInternet()) {
            activity.apply {
                hideFrgError()
                hideNoNet()
                webview.loadUrl(
                    "${App.BASE_WEB_URL}/dashboard/subscription?success=true&ref=$time",
                    customHeaders
                )
            }
        } else {
            activity.showFrgNoNet()
        }
    }
}
