package com.seltevik.kaleri

/**
 * The app's own record of a Myket purchase, converted to and from the SDK's Purchase.
 */
data class MyPurchaseInfo(
    val orderId: String,
    val purchaseToken: String,
    val developerPayload: String,
    val packageName: String,
    val purchaseTime: Long,
    val productId: String,
    val originalJson: String,
    val dataSignature: String
)
