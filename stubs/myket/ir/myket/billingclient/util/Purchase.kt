/*
 * Stand-in for Myket's billing SDK (ir.myket.billingclient), which no registry serves: the
 * purchase record and the result of an SDK call.
 */
package ir.myket.billingclient.util

import org.json.JSONObject

class Purchase(val itemType: String, val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.optString("orderId")
    val token: String = json.optString("purchaseToken")
    val developerPayload: String = json.optString("developerPayload")
    val packageName: String = json.optString("packageName")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val sku: String = json.optString("productId")
}

class IabResult(val response: Int, text: String) {
    val message = "$text (response: $response)"
    val isSuccess get() = response == 0
    val isFailure get() = !isSuccess
}
