/*
 * Converts purchases between the Myket billing library's Purchase and the app's MyPurchaseInfo, in
 * both directions.
 */
package com.seltevik.kaleri

import ir.myket.billingclient.util.Purchase
import org.json.JSONException

/**
 * Fields are renamed on the way: token becomes purchaseToken, sku becomes productId, and signature
 * becomes dataSignature.
 */
fun Purchase.convertToMyPurchase(): MyPurchaseInfo {
    return MyPurchaseInfo(
        orderId = orderId,
        purchaseToken = token,
        developerPayload = developerPayload,
        packageName = packageName,
        purchaseTime = purchaseTime,
        productId = sku,
        originalJson = originalJson,
        dataSignature = signature
    )
}

@Throws(JSONException::class)
fun MyPurchaseInfo.convertToPurchase(): Purchase {
    // Only originalJson and dataSignature are passed, and the item type is fixed to "inapp".
    return Purchase("inapp", originalJson, dataSignature)
}
