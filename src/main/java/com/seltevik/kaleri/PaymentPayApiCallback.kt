/*
 * Handles the server's answer to the purchase-registration post made by PaymentPurchaseListener. A
 * valid purchase goes on to DialogPayment.consumePurchase with the time the server gave. An
 * invalid purchase or a request error shows a toast, hides the host's loading state and closes the
 * dialog.
 */
package com.seltevik.kaleri

import android.widget.Toast

class PaymentPayApiCallback(private val payment: DialogPayment, private val purchase: MyPurchaseInfo) : PayMyket.onPayApi {
    override fun onDone(isValid: Boolean, time: String) {
        if (isValid) {
            payment.addLog(" ثبت خرید: موفق")
            payment.requireActivity().runOnUiThread {
                payment.consumePurchase(purchase, time)
            }
        } else {
            payment.addLog(" ثبت خرید: ناموفق")
            payment.requireActivity().runOnUiThread {
                Toast.makeText(payment.requireActivity(), "خطا در اعتبارسنجی خرید. لطفا با پشتیبانی تماس بگیرید.", Toast.LENGTH_LONG).show()
                payment.delegate.onHideLoading()
                payment.dismiss()
            }
        }
    }

    override fun onError(err: String) {
        payment.addLog("خطا در ثبت خرید: $err")
        payment.requireActivity().runOnUiThread {
            Toast.makeText(payment.requireActivity(), "خطا در ارتباط با سرور: $err", Toast.LENGTH_LONG).show()
            payment.delegate.onHideLoading()
            payment.dismiss()
        }
    }

}
