/*
 * Drives Myket's IabHelper in a fixed order: startIAP creates the helper and runs setup,
 * launchPurchaseFlow buys a sku, consumePurchaseInSDK consumes the bought item, and stopService
 * disposes the helper. Purchases cross between the app and the SDK as MyPurchaseInfo, converted
 * from the SDK's type and back.
 */
package com.seltevik.kaleri

import android.app.Activity
import androidx.activity.result.ActivityResultRegistry
import ir.myket.billingclient.IabHelper
import org.json.JSONException

/**
 * Wraps Myket's billing SDK: a bought purchase goes to listener.onConsumeFinished, a failed one to
 * listener.onErrorInPayment with the SDK's error text.
 */
class PurchaseHelper(private val listener: PurchaseListener) {

    interface PurchaseListener {
        fun onConsumeFinished(purchase: MyPurchaseInfo)
        fun onErrorInPayment(error: String)
    }

    interface OnPurchaseListener {
        fun success()
        fun error()
    }

    /**
     * Null until startIAP and again after stopService. Both later steps check it and report "Myket
     * billing is not set up" instead of calling the SDK.
     */
    private var iabHelper: IabHelper? = null

    fun startIAP(activity: Activity, onPurchaseListener: OnPurchaseListener) {
        val helper = IabHelper(activity, MYKET_PUBLIC_KEY)
        iabHelper = helper
        // Setup runs asynchronously, and only its success or failure reaches onPurchaseListener,
        // not the SDK's message.
        helper.startSetup { result ->
            if (result.isSuccess) onPurchaseListener.success() else onPurchaseListener.error()
        }
    }

    fun launchPurchaseFlow(sku: String, registry: ActivityResultRegistry) {
        val helper = iabHelper ?: return listener.onErrorInPayment("Myket billing is not set up")
        helper.launchPurchaseFlow(registry, sku) { result, purchase ->
            if (result.isSuccess && purchase != null) {
                listener.onConsumeFinished(purchase.convertToMyPurchase())
            } else {
                listener.onErrorInPayment(result.message)
            }
        }
    }

    fun consumePurchaseInSDK(purchase: MyPurchaseInfo, callback: (Result<Unit>) -> Unit) {
        val helper = iabHelper ?: return callback(Result.failure(IllegalStateException("Myket billing is not set up")))
        // Rebuilding the SDK purchase can fail with JSONException, which goes to the callback as a
        // failure without contacting the SDK.
        val sdkPurchase = try {
            purchase.convertToPurchase()
        } catch (e: JSONException) {
            return callback(Result.failure(e))
        }
        helper.consumeAsync(sdkPurchase) { _, result ->
            callback(if (result.isSuccess) Result.success(Unit) else Result.failure(Exception(result.message)))
        }
    }

    fun stopService() {
        iabHelper?.dispose()
        iabHelper = null
    }

    companion object {
        // The app's Myket public key is not part of this build.
        private const val MYKET_PUBLIC_KEY = ""
    }
}
