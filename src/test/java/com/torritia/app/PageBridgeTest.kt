/*
 * Exercises the page bridge end to end with RecordingWebView shadows: ask posts a JSON request and
 * returns the last message sent back. The tests cover analytics configuration and screen
 * recording, analytics being switched off by a new page, billing refusing every request in this
 * build, and messages that are dropped with no answer.
 */
package com.torritia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageBridgeTest {
    private val activity = launchApp().get()

    /**
     * Each call returns only the latest message, so it assumes every request is answered
     * synchronously.
     */
    private fun ask(message: String): String {
        activity.post(message)
        return activity.received().last().toString()
    }

    @Test
    fun analyticsConfiguresAndRecordsOnlyListedScreens() {
        // The activity casts its application to TorritiaApplication to reach nativeAnalytics, so
        // this must hold.
        assertTrue(activity.application is TorritiaApplication)
        assertEquals("""{"id":"1","ok":true,"result":{"enabled":true}}""", ask("""{"id":"1","type":"analytics.configure","enabled":true}"""))
        assertEquals("""{"id":"2","ok":true,"result":{"recorded":true}}""", ask("""{"id":"2","type":"analytics.screen","screenName":"stories"}"""))
        // Even with analytics enabled, a screen not on the allowed list is not recorded.
        assertEquals("""{"id":"3","ok":true,"result":{"recorded":false}}""", ask("""{"id":"3","type":"analytics.screen","screenName":"admin"}"""))
        // Configuring with a userId answers enabled false, and the next screen is not recorded
        // either.
        assertEquals(
            """{"id":"4","ok":true,"result":{"enabled":false}}""",
            ask("""{"id":"4","type":"analytics.configure","enabled":true,"userId":"u1"}"""),
        )
        assertEquals("""{"id":"5","ok":true,"result":{"recorded":false}}""", ask("""{"id":"5","type":"analytics.screen","screenName":"stories"}"""))
    }

    @Test
    fun aNewPageTurnsAnalyticsOff() {
        ask("""{"id":"1","type":"analytics.configure","enabled":true}""")
        val webView = activity.webView()
        // Any page start calls analytics.disable, so the earlier configuration no longer counts.
        webView.webViewClient.onPageStarted(webView, "https://app.example/login", null)
        assertEquals("""{"id":"2","ok":true,"result":{"recorded":false}}""", ask("""{"id":"2","type":"analytics.screen","screenName":"login"}"""))
    }

    @Test
    fun everyBillingRequestIsUnavailableInThisBuild() {
        // Every billing type is refused the same way, even with all its fields present.
        for (type in listOf("billing.products", "billing.purchase", "billing.consume", "billing.restore")) {
            assertEquals(
                """{"id":"b","ok":false,"error":{"code":"billing_unavailable"}}""",
                ask("""{"id":"b","type":"$type","productIds":["1"],"productId":"1","payload":"p"}"""),
            )
        }
    }

    @Test
    fun messagesThatAreNotObjectsOrComeFromAnOutsidePageGetNoAnswer() {
        // An array is not a JSON object, the next message has no id, and after loading an outside
        // URL the page is no longer trusted, so none of the four gets an answer.
        activity.post("""["analytics.configure"]""")
        activity.post("""{"type":"analytics.configure","enabled":true}""")
        activity.webView().loadUrl("https://other.example/")
        activity.post("""{"id":"1","type":"analytics.configure","enabled":true}""")
        activity.post("""{"id":"2","type":"billing.restore"}""")
        assertTrue(activity.received().isEmpty())
    }
}
