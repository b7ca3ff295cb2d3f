/*
 * Tests the activity's launch, splash and navigation rules against a real Robolectric launch. The
 * WebView client's callbacks are called directly to stand for page events, and main-looper time is
 * advanced to drive the splash timer. The tests show that the splash needs both a finished page
 * and about four seconds of resumed time, that deep links load only URLs with the app's exact
 * origin, and which outside links are handed to other apps.
 */
package com.torritia.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the main looper's shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun startCoversTheAppUrlWithTheSplashUntilPageAndMinimumTimeAreDone() {
        val activity = launchApp().get()
        val webView = activity.webView()
        // This is the app URL in the test build, loaded with JavaScript and DOM storage on.
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val splash = activity.splash()!!
        val frame = webView.parent as android.view.ViewGroup
        assertSame(frame, splash.parent)
        // A higher child index is drawn later, so the splash covers the WebView.
        assertTrue(frame.indexOfChild(splash) > frame.indexOfChild(webView))
        // The launch asked for exactly the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // The minimum time alone does not remove it.
        looper.idleFor(Duration.ofSeconds(5))
        assertNotNull(activity.splash())
        // Calling the client directly stands for the page finishing; with the minimum time already
        // over, this alone removes the splash.
        webView.webViewClient.onPageFinished(webView, "https://app.example/")
        assertNull(activity.splash())
    }

    @Test
    fun splashWaitsForItsMinimumTimeAndCountsNoneWhilePaused() {
        val controller = launchApp()
        val activity = controller.get()
        val webView = activity.webView()
        webView.webViewClient.onPageFinished(webView, "https://app.example/")
        // With the page already finished, the timer decides: 3 s pass while resumed, the 5 s while
        // paused count for nothing, 999 ms more make 3.999 s, and 2 ms more reach 4.001 s, past
        // the minimum.
        looper.idleFor(Duration.ofSeconds(3))
        assertNotNull(activity.splash())
        controller.pause()
        looper.idleFor(Duration.ofSeconds(5))
        assertNotNull(activity.splash())
        controller.resume()
        looper.idleFor(Duration.ofMillis(999))
        assertNotNull(activity.splash())
        looper.idleFor(Duration.ofMillis(2))
        assertNull(activity.splash())
    }

    @Test
    fun deepLinkOpensAnInternalPageAndFallsBackToTheRootOtherwise() {
        assertEquals(
            "https://app.example/stories/12?from=share",
            shadowOf(launchApp("https://app.example/stories/12?from=share").get().webView()).lastLoadedUrl,
        )
        // Another host falls back to the root.
        assertEquals("https://app.example/", shadowOf(launchApp("https://other.example/stories/12").get().webView()).lastLoadedUrl)
        // The same host on another port also falls back, so only the exact origin counts as
        // internal.
        assertEquals("https://app.example/", shadowOf(launchApp("https://app.example:8443/").get().webView()).lastLoadedUrl)
    }

    @Test
    fun linksStayInsideOpenOutsideOrAreRefused() {
        val activity = launchApp().get()
        val webView = activity.webView()
        fun navigate(url: String, gesture: Boolean): Boolean =
            webView.webViewClient.shouldOverrideUrlLoading(webView, request(url, gesture))

        // An internal link returns false so the WebView loads it, and no other app is started.
        assertFalse(navigate("https://app.example/stories", gesture = false))
        assertNull(shadowOf(activity).nextStartedActivity)

        // An outside https link opens in another app even without a gesture.
        assertTrue(navigate("https://news.example/article", gesture = false))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(navigate("tel:+989120000000", gesture = true))
        assertEquals(Uri.parse("tel:+989120000000"), shadowOf(activity).nextStartedActivity.data)

        // Each of these returns true, so the WebView never loads them: tel without a gesture, a
        // javascript: URL and a URL with user info are all refused, and no activity is started.
        assertTrue(navigate("tel:+989120000000", gesture = false))
        assertTrue(navigate("javascript:alert(1)", gesture = true))
        assertTrue(navigate("https://user@news.example/", gesture = true))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A main-frame GET request in which only the URL and the gesture flag vary.
     */
    private fun request(url: String, gesture: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
