/*
 * Tests the payment flow: payment.open checks the checkout URL, opens it in a Custom Tabs capable
 * browser and holds a single pending payment until the receipt is reached. The browser is
 * registered in the shadow package manager before launch. The tests show how closing the tab loads
 * the receipt, how the pending payment survives recreation, how loading the receipt clears it, and
 * the errors for a bad URL or a missing browser.
 */
package com.torritia.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PaymentTabTest {
    /**
     * A checkout URL with a single token parameter, which passes the controller's checks.
     */
    private val checkout = "https://sep.shaparak.ir/OnlinePG/SendToken?token=abc123"

    /** The device's browser: a package that views web pages and offers a Custom Tabs service. */
    private fun installBrowser() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val activity = ComponentName("org.example.browser", "org.example.browser.Browser")
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
            },
        )
        val service = ComponentName("org.example.browser", "org.example.browser.Tabs")
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    private fun MainActivity.open(id: String, url: String, invoiceId: Int): String {
        post("""{"id":"$id","type":"payment.open","url":"$url","invoiceId":$invoiceId}""")
        return received().last().toString()
    }

    @Test
    fun checkoutOpensInTheBrowsersTabAndItsCloseLoadsTheReceipt() {
        installBrowser()
        val activity = launchApp().get()
        assertEquals("""{"id":"p1","ok":true,"result":{}}""", activity.open("p1", checkout, 7))
        // The tab is started for a result, is pinned to the browser's package, carries the
        // checkout URL and has a Custom Tabs session.
        val tab = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("org.example.browser", tab.`package`)
        assertEquals(Uri.parse(checkout), tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // A second open while one payment is pending is refused with payment_busy.
        assertEquals("""{"id":"p2","ok":false,"error":{"code":"payment_busy"}}""", activity.open("p2", checkout, 8))

        // Closing the tab loads the receipt for invoice 7 under the app origin, and the slot is
        // free again for p3.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_CANCELED, null)
        assertEquals("https://app.example/dashboard/accounting/receipt?invoiceId=7", shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals("""{"id":"p3","ok":true,"result":{}}""", activity.open("p3", checkout, 8))
    }

    @Test
    fun loadingTheReceiptClearsThePendingPaymentWhichSurvivesRecreation() {
        installBrowser()
        val controller = launchApp()
        controller.get().open("p1", checkout, 7)
        // Recreation goes through onSaveInstanceState and restoreState, so the new instance still
        // refuses p2 as busy.
        controller.recreate()
        val activity = controller.get()
        assertEquals("""{"id":"p2","ok":false,"error":{"code":"payment_busy"}}""", activity.open("p2", checkout, 8))

        val webView = activity.webView()
        // Starting the receipt page clears the pending payment without the tab being closed.
        webView.webViewClient.onPageStarted(webView, "https://app.example/dashboard/accounting/receipt?invoiceId=7", null)
        assertEquals("""{"id":"p3","ok":true,"result":{}}""", activity.open("p3", checkout, 8))
    }

    @Test
    fun invalidRequestsAndAMissingBrowserAreRefused() {
        val activity = launchApp().get()
        assertEquals(
            """{"id":"p1","ok":false,"error":{"code":"payment_invalid_request"}}""",
            activity.open("p1", "https://sep.shaparak.ir/OnlinePG/SendToken?token=abc&next=x", 7),
        )
        // A valid URL with no browser is refused with payment_browser_unavailable.
        assertEquals("""{"id":"p2","ok":false,"error":{"code":"payment_browser_unavailable"}}""", activity.open("p2", checkout, 7))
    }
}
