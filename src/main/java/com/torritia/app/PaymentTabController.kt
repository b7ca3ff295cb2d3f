/*
 * Opens a validated checkout URL in a Custom Tab. When the tab's activity result comes back, it
 * passes the app's receipt URL for that invoice to onReturn. pendingInvoiceId is the only shared
 * state and allows one payment at a time. open sets it just before launch and resets it if launch
 * fails. The tab result clears it, and so does onReceiptOpened seeing the matching receipt.
 * saveState and restoreState carry it across activity recreation.
 */
package com.torritia.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/** Owns the dedicated Custom Tab. */
class PaymentTabController(
    private val activity: ComponentActivity,
    appOrigin: String,
    private val onReturn: (String) -> Unit,
) {
    private val policy = PaymentTabPolicy(appOrigin)
    private var pendingInvoiceId: Int? = null
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Results with no tracked invoice are ignored. Clearing the id makes onReturn fire
            // once per launch.
            val invoiceId = pendingInvoiceId ?: return@registerForActivityResult
            pendingInvoiceId = null
            val receiptUrl = policy.receiptUrl(invoiceId) ?: return@registerForActivityResult
            if (!activity.isFinishing && !activity.isDestroyed) onReturn(receiptUrl)
        }

    val hasPendingPayment
        get() = pendingInvoiceId != null

    fun open(url: String, invoiceId: Int): String? {
        // Invalid requests are rejected before the busy check, so they never report
        // "payment_busy".
        if (!policy.canOpen(url, invoiceId)) return "payment_invalid_request"
        if (hasPendingPayment) return "payment_busy"
        if (activity.isFinishing || activity.isDestroyed) return "payment_open_failed"
        val packageName = try {
            // With null, the default Custom Tabs browser is picked. Null means no such browser,
            // which gives "payment_browser_unavailable".
            CustomTabsClient.getPackageName(activity, null)
        } catch (_: RuntimeException) {
            null
        } ?: return "payment_browser_unavailable"

        val intent = CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(false)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder().setToolbarColor(Color.rgb(0x76, 0x6D, 0xF4)).build(),
            )
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setInstantAppsEnabled(false)
            .setSendToExternalDefaultHandlerEnabled(false)
            .build()
        // Pinning the package sends the checkout only to the browser chosen above.
        intent.intent.`package` = packageName
        intent.intent.data = Uri.parse(url)
        // Set before launch so the result callback can find it. Each failure branch below rolls it
        // back.
        pendingInvoiceId = invoiceId
        return try {
            launcher.launch(intent.intent)
            null
        } catch (_: ActivityNotFoundException) {
            pendingInvoiceId = null
            "payment_browser_unavailable"
        } catch (_: RuntimeException) {
            pendingInvoiceId = null
            "payment_open_failed"
        }
    }

    /** The actual receipt opening is the authoritative success signal. */
    fun onReceiptOpened(url: String) {
        val invoiceId = pendingInvoiceId ?: return
        // Only a receipt URL for this exact invoice clears the pending payment.
        if (policy.isReceiptFor(url, invoiceId)) pendingInvoiceId = null
    }

    fun saveState(outState: Bundle) {
        pendingInvoiceId?.let { outState.putInt(INVOICE_STATE, it) }
    }

    fun restoreState(savedState: Bundle?) {
        // getInt returns 0 when the key is absent, and takeIf turns 0 or less into null, so no
        // payment is pending.
        pendingInvoiceId = savedState?.getInt(INVOICE_STATE)?.takeIf { it > 0 }
    }

    private companion object {
        const val INVOICE_STATE = "com.torritia.payment.pendingInvoiceId"
    }
}
