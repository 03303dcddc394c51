/*
 * Receives PurchaseHelper's result for the dialog's purchase. A completed purchase is posted to
 * the server as JSON through PayMyket, carrying the store product id, logical sku, token and saved
 * user id; PaymentPayApiCallback receives the reply. An error either relaunches the flow with the
 * dialog's next candidate id or closes the dialog.
 */
package com.seltevik.kaleri

import android.widget.Toast

class PaymentPurchaseListener(private val payment: DialogPayment) : PurchaseHelper.PurchaseListener {
    override fun onConsumeFinished(purchase: MyPurchaseInfo) {
        payment.addLog("محصول مصرف شد")
        val spLocal = SharedPreferencesHelper(App.context)
        // The user id defaults to "0" when none has been saved.
        val userId = spLocal.sharedPreferencesLoad("us_id", "0")
        val myket = PayMyket()
        val post = """
            {
                "package_name": "com.seltevik.kaleri",
                "sku": "${purchase.productId}",
                "logical_sku": "${payment.sku}",
                "purchase_token": "${purchase.purchaseToken}",
                "user_id":"$userId"
            }
        """.trimIndent()
        myket.delegate = PaymentPayApiCallback(payment, purchase)
        myket.sendPostRequest(post)
    }

    override fun onErrorInPayment(error: String) {
        // For example, with two candidates at index 0, a matching error launches the second id and
        // sets the index to 1. A second error then fails shouldRetryWithNextSku and falls through
        // to the toast.
        if (payment.shouldRetryWithNextSku(error)) {
            val nextIndex = payment.currentPurchaseAttemptIndex + 1
            val nextSku = payment.currentPurchaseCandidates.getOrNull(nextIndex)
            if (nextSku != null) {
                payment.currentPurchaseAttemptIndex = nextIndex
                payment.addLog("تلاش مجدد خرید با محصول جایگزین: $nextSku")
                payment.purchaseHelper.launchPurchaseFlow(nextSku, payment.requireActivity().activityResultRegistry)
                return
            }
        }
        payment.addLog("خطا در خرید: $error")
        payment.requireActivity().runOnUiThread {
            payment.delegate.onHideLoading()
            Toast.makeText(payment.requireActivity(), "خطا در خرید: $error", Toast.LENGTH_LONG).show()
            payment.dismiss()
        }
    }
}
