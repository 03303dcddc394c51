/*
 * Stand-in for Myket's billing SDK (ir.myket.billingclient), which no registry serves. It keeps
 * only the members that PurchaseHelper calls. No Myket app answers here, so a purchase ends unpaid
 * (USER_CANCELED) unless a test's own call to setPurchaseResponse gives that product id an answer.
 */
package ir.myket.billingclient

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Purchase
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class IabHelper(private val context: Context, private val publicKey: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var setUp = false

    /** Succeeds only where the Myket app is installed. */
    fun startSetup(listener: (IabResult) -> Unit) {
        setUp = try {
            context.packageManager.getPackageInfo(MYKET_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        val result = if (setUp) IabResult(OK, "Setup successful") else IabResult(BILLING_UNAVAILABLE, "Billing service unavailable")
        handler.post { listener(result) }
    }

    fun launchPurchaseFlow(registry: ActivityResultRegistry, sku: String, listener: (IabResult, Purchase?) -> Unit) {
        val response = if (setUp) responses[sku] ?: USER_CANCELED else BILLING_UNAVAILABLE
        if (response != OK) {
            val text = if (response == USER_CANCELED) "User canceled" else "Problem purchasing item"
            handler.post { listener(IabResult(response, text), null) }
            return
        }
        val token = UUID.randomUUID().toString()
        val json = JSONObject()
            .put("orderId", "MKT." + UUID.randomUUID())
            .put("purchaseToken", token)
            .put("developerPayload", "")
            .put("packageName", context.packageName)
            .put("purchaseTime", System.currentTimeMillis())
            .put("productId", sku)
        issued.add(token)
        handler.post { listener(IabResult(OK, "Success"), Purchase(ITEM_TYPE_INAPP, json.toString(), "")) }
    }

    /** Consumes only a purchase that this SDK issued and has not consumed yet. */
    fun consumeAsync(purchase: Purchase, listener: (Purchase, IabResult) -> Unit) {
        val result = if (issued.remove(purchase.token)) {
            IabResult(OK, "Successful consume of sku " + purchase.sku)
        } else {
            IabResult(ITEM_NOT_OWNED, "Item not owned")
        }
        handler.post { listener(purchase, result) }
    }

    fun dispose() {
        setUp = false
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
        const val ITEM_TYPE_INAPP = "inapp"
        private const val MYKET_PACKAGE = "ir.mservices.market"

        private val responses = ConcurrentHashMap<String, Int>()
        private val issued = ConcurrentHashMap.newKeySet<String>()

        /** For tests only: the answer that a purchase of sku gets; OK makes it paid. */
        fun setPurchaseResponse(sku: String, response: Int) {
            responses[sku] = response
        }
    }
}
