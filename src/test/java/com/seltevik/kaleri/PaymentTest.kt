/*
 * Runs the Myket payment from the page's pay call to its end. It covers the portal's verification
 * and consumption on success, a retry with the next Myket product id, the unpaid and no-Myket
 * exits, a screen turn mid-payment, and the portal's answers to PayMyket called directly.
 */
package com.seltevik.kaleri

import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.TextView
import com.seltevik.kaleri.start.waitFor
import ir.myket.billingclient.IabHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest : WithPortal() {
    /**
     * These are the Myket product ids the app buys for the pro sku: first, and then second after a
     * retriable error, as the logs below show.
     */
    private val first = "22ae1b20-2580-4132-aa8d-8b7ea9c435ef"
    private val second = "5cd72155-be5a-4608-8904-486e0ffb5c88"
    /**
     * This is the subscription page the app opens after a verified purchase; the ref that follows
     * must be all digits.
     */
    private val success get() = "${App.BASE_WEB_URL}/dashboard/subscription?success=true&ref="

    /**
     * Makes Myket's package appear installed. Without it, the app sends the user to Myket's site
     * instead of buying.
     */
    private fun installMyket() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ir.mservices.market" })

    /** Calls pay() as the page does and returns the payment dialog's log view. */
    private fun pay(main: MainActivity, sku: String): TextView? {
        (shadowOf(main.webview).getJavascriptInterface("app") as WebViewJavaScriptInterfaceForCache).pay(sku, 7)
        // Showing the dialog is a fragment transaction, so it is run now for the lookup below. pay
        // also stores service_id 7 as the string "7" under us_id.
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("7", SharedPreferencesHelper(app).sharedPreferencesLoad("us_id", "0"))
        return (main.supportFragmentManager.findFragmentByTag("dialogPay") as DialogPayment?)?.view?.findViewById(R.id.tvLog)
    }

    private fun MainActivity.dialogGone() = supportFragmentManager.findFragmentByTag("dialogPay") == null

    @Test
    fun aPaidPurchaseIsVerifiedByThePortalConsumedAndOpensTheSubscriptionPage() {
        installMyket()
        // setPurchaseResponse fixes what the billing helper reports for that product id.
        IabHelper.setPurchaseResponse(first, IabHelper.OK)
        val main = startMain().get()
        val log = pay(main, "manual_pro_365_1624000")
        waitFor { main.loaded!!.startsWith(success) && main.dialogGone() }
        assertTrue(main.loaded!!.removePrefix(success).all(Char::isDigit))
        assertTrue("POST /api/payment/myket" in portal.requests)
        // The log opens with four fixed lines, and the second names the product id first.
        assertTrue(log!!.text.startsWith("آغاز ارتباط با مایکت\nآغاز خرید محصول$first\nمحصول مصرف شد\n ثبت خرید: موفق\n"))
    }

    @Test
    fun aRetriableErrorRetriesWithTheNextMyketId() {
        installMyket()
        // ERROR on first and OK on second make the app buy again with second.
        IabHelper.setPurchaseResponse(first, IabHelper.ERROR)
        IabHelper.setPurchaseResponse(second, IabHelper.OK)
        val main = startMain().get()
        val log = pay(main, "manual_pro_365_1624000")
        waitFor { main.loaded!!.startsWith(success) }
        assertTrue(log!!.text.contains("تلاش مجدد خرید با محصول جایگزین: $second"))
    }

    @Test
    fun anUnpaidPurchaseEndsInTheErrorToast() {
        installMyket()
        val main = startMain().get()
        // No response is set for this product, so the purchase fails: the dialog closes, an error
        // toast appears and the main address stays loaded.
        pay(main, "manual_basic_90_721000")
        waitFor { main.dialogGone() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در خرید: "))
        assertEquals(App.MAIN_ADDRESS, main.loaded)
    }

    @Test
    fun withoutMyketThePaymentOpensMyketsSite() {
        val main = startMain().get()
        pay(main, "manual_basic_30_550000")
        waitFor { main.dialogGone() }
        assertEquals("مایکت روی دستگاه شما نصب نیست. ابتدا مایکت را نصب کنید.", ShadowToast.getTextOfLatestToast())
        assertEquals(Uri.parse("https://myket.ir/"), shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun aPaymentGoesOnWhenTheScreenTurns() {
        installMyket()
        IabHelper.setPurchaseResponse(first, IabHelper.OK)
        val controller = startMain()
        pay(controller.get(), "manual_pro_365_1624000")
        val turned = controller.recreate().get()
        // The restored dialog buys the same product again; the portal verifies only a paid one.
        waitFor { "POST /api/payment/myket" in portal.requests && turned.dialogGone() }
    }

    @Test
    fun thePortalRefusesATokenSentTwice() {
        val answers = LinkedBlockingQueue<String>()
        // Callbacks come on OkHttp's thread, so answers travel to the test thread through a queue,
        // and poll waits up to ten seconds for each one.
        val payMyket = PayMyket().apply {
            delegate = object : PayMyket.onPayApi {
                override fun onDone(isValid: Boolean, time: String) = answers.put("$isValid $time")
                override fun onError(err: String) = answers.put("error $err")
            }
        }
        val purchase = JSONObject().put("package_name", "com.seltevik.kaleri").put("sku", first)
            .put("purchase_token", "token-once").put("user_id", "7").toString()
        payMyket.sendPostRequest(purchase)
        // The first send of a token is valid with a numeric time. The same token sent again is
        // refused with an empty time, and a body that is not JSON gets HTTP 400.
        assertTrue(answers.poll(10, TimeUnit.SECONDS)!!.matches(Regex("true \\d+")))
        payMyket.sendPostRequest(purchase)
        assertEquals("false ", answers.poll(10, TimeUnit.SECONDS))
        payMyket.sendPostRequest("not json")
        assertEquals("error HTTP 400", answers.poll(10, TimeUnit.SECONDS))
    }
}
