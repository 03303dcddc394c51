/*
 * Runs an in-app purchase through the Myket market app inside a full-screen dialog and reports the
 * outcome to an Interaction delegate. When its view is created it checks that the market app is
 * installed, opens the billing connection, and then launches the purchase flow for the first store
 * product id mapped to the logical sku. PaymentPurchaseListener and PaymentPayApiCallback read and
 * change this dialog's candidate list, attempt index and delegate. That lets a failed attempt move
 * on to the next id, and lets a purchase the server accepts end in consumePurchase. Each progress
 * line goes both to the log and to an on-screen text view.
 */
package com.seltevik.kaleri

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.seltevik.kaleri.databinding.DialogPayBinding

class DialogPayment : DialogFragment() {
    private lateinit var binding: DialogPayBinding
    internal lateinit var delegate: Interaction
    /**
     * Logical sku given to newInstance. It is also sent to the server as logical_sku, and the
     * empty default is overwritten from the arguments in onCreate.
     */
    internal var sku = ""
    /**
     * Store product ids for the current purchase, in the order they are tried. startPurchase sets
     * them, and PaymentPurchaseListener advances the index below on retriable errors.
     */
    internal var currentPurchaseCandidates: List<String> = emptyList()
    internal var currentPurchaseAttemptIndex = 0

    // Logical SKU -> Myket product ids, tried in order when a purchase attempt fails
    private val myketSkuMap = mapOf(
        "manual_basic_30_550000" to listOf("6ea8f79d-09b6-4ba9-9db1-f35a645db5a4"),
        "manual_basic_90_721000" to listOf("1adfa85d-b996-40fe-a749-0404730b887d"),
        "manual_super_365_826000" to listOf("db642c7a-2594-42c0-92cc-a3689fa60687"),
        "manual_pro_365_1624000" to listOf("22ae1b20-2580-4132-aa8d-8b7ea9c435ef", "5cd72155-be5a-4608-8904-486e0ffb5c88"),
        "manual_pro_180_686000_oto" to listOf("cmbdsk44p007es60mdc9dcci7")
    )

    /**
     * Lazy, so the helper and its listener are first built in initPayment, once the fragment is
     * attached and requireActivity works.
     */
    internal val purchaseHelper: PurchaseHelper by lazy {
        PurchaseHelper(PaymentPurchaseListener(this))
    }

    companion object {
        /**
         * The sku is kept in the arguments Bundle too, so that a dialog the system recreates gets it
         * back in onCreate.
         */
        fun newInstance(sku: String, delegate: Interaction): DialogPayment {
            val dialogPayment = DialogPayment()
            val args = Bundle()
            // The delegate is a plain field and is not stored in the Bundle, so it lives only as
            // long as this instance; onCreate supplies a fallback.
            dialogPayment.delegate = delegate
            args.putString("sku", sku)
            dialogPayment.arguments = args
            dialogPayment.sku = sku
            return dialogPayment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system without newInstance, it reports to the host activity.
        sku = requireArguments().getString("sku", sku)
        if (!::delegate.isInitialized) delegate = DialogPaymentInteraction(requireActivity() as MainActivity)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every path that calls dismiss, including the error paths, reaches the delegate here.
        delegate.onDismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.setOnShowListener {

        }
        val inflatedView = inflater.inflate(R.layout.dialog_pay, container, false)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        binding = DialogPayBinding.bind(inflatedView)
        // Without the market app, the user is sent to its site and the dialog closes. The binding
        // is already set above, so the tvLog setup below still runs.
        if (checkMyket()) {
            initPayment()
        } else {
            Toast.makeText(requireActivity(), "مایکت روی دستگاه شما نصب نیست. ابتدا مایکت را نصب کنید.", Toast.LENGTH_LONG).show()
            val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://myket.ir/") }
            startActivity(intent)
            dismiss()
        }
        binding.tvLog.movementMethod = ScrollingMovementMethod()
        return inflatedView
    }

    private fun checkMyket(): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; flags
            // 0 requests no extra details.
            requireActivity().packageManager.getPackageInfo("ir.mservices.market", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun initPayment() {
        addLog("آغاز ارتباط با مایکت")
        // On success the stored sku goes to startPurchase. On error, the toast, hiding the loading
        // state and the dismiss are all wrapped in runOnUiThread.
        purchaseHelper.startIAP(requireActivity(), object : PurchaseHelper.OnPurchaseListener {
            override fun success() {
                startPurchase(sku)
            }

            override fun error() {
                requireActivity().runOnUiThread {
                    delegate.onHideLoading()
                    Toast.makeText(requireActivity(), "خطا در اتصال به مایکت. لطفا دوباره تلاش کنید.", Toast.LENGTH_LONG).show()
                    dismiss()
                }
            }
        })
    }

    /**
     * Writes to the log at once, then appends to the view on the UI thread, so the listener
     * callbacks can call it from any thread.
     */
    internal fun addLog(txt: String) {
        binding.tvLog.text.toString()
        Log.e("kaleri_payment", txt)
        requireActivity().runOnUiThread {
            binding.tvLog.append(txt + "\n")
        }
    }

    override fun onDestroy() {
        // Stops the helper's service when the fragment is destroyed.
        purchaseHelper.stopService()
        super.onDestroy()
    }

    /**
     * PaymentPayApiCallback calls this only after the server has accepted the purchase. The SDK
     * reports a Result: on success onPayDone receives the time the server returned; on failure the
     * user is told to contact support and the dialog closes.
     */
    fun consumePurchase(purchase: MyPurchaseInfo, time: String) {
        purchaseHelper.consumePurchaseInSDK(purchase) {
            when {
                it.isSuccess -> {
                    addLog("consumePurchase => it.isSuccess")
                    delegate.onPayDone(time)
                    dismiss()
                }
                it.isFailure -> {
                    addLog("consumePurchase => it.isFailure: ${it.exceptionOrNull()?.message}")
                    requireActivity().runOnUiThread {
                        Toast.makeText(requireActivity(), "خطا در تکمیل خرید. لطفا با پشتیبانی تماس بگیرید.", Toast.LENGTH_LONG).show()
                        delegate.onHideLoading()
                        dismiss()
                    }
                }
            }
        }
    }

    interface Interaction {
        fun onPayDone(time: String)
        fun onHideLoading()
        fun onDismiss()
    }

    /**
     * For example, "manual_pro_365_1624000" gives two ids, and the first is launched at index 0.
     * An unmapped sku becomes a one-element list of itself, so first() always has an element.
     */
    private fun startPurchase(sku: String) {
        val candidates = resolveMyketPurchaseSkuCandidates(sku)
        val firstCandidate = candidates.first()
        currentPurchaseCandidates = candidates
        currentPurchaseAttemptIndex = 0

        addLog("آغاز خرید محصول$firstCandidate")
        purchaseHelper.launchPurchaseFlow(firstCandidate, requireActivity().activityResultRegistry)
    }

    private fun resolveMyketPurchaseSkuCandidates(logicalSku: String): List<String> {
        return myketSkuMap[logicalSku] ?: listOf(logicalSku)
    }

    /**
     * Retries only while an untried id remains. With two candidates, index 0 is below lastIndex 1
     * and allows one retry; at index 1 it stops. A single candidate never retries. Otherwise the
     * lowercased error text is checked for the listed substrings.
     */
    internal fun shouldRetryWithNextSku(error: String): Boolean {
        val hasNext = currentPurchaseCandidates.size > 1 && currentPurchaseAttemptIndex < currentPurchaseCandidates.lastIndex
        if (!hasNext) return false
        val normalized = error.lowercase()
        return normalized.contains("response: 6") ||
                normalized.contains("problem purchasing item") ||
                normalized.contains("error")
    }

    /**
     * Fills the window over a transparent background, centered. Back or a tap outside cancels the
     * dialog, which ends in onDismiss.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.run {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
        }
        dialog?.run {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }
}
