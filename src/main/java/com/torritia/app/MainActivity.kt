/*
 * Runs one WebView that loads the start URL chosen by AppUrlPolicy and lets it load only internal
 * URLs itself. It exposes a single JavaScript interface through which the page posts JSON
 * requests. onPageMessage parses and filters each request, routes speech messages by sessionId and
 * everything else by id to the feature controllers, and those controllers answer by evaluating
 * window.torritiaAndroidReceive in the page, either directly through send or through reply. All
 * controllers are built in onCreate and get these callbacks there; the lifecycle methods then pass
 * save, background and release events on to them. The splash covering the WebView is removed only
 * once the first page has finished and the splash has met its minimum display time, in either
 * order.
 */
package com.torritia.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONException
import org.json.JSONObject

/** Hosts the web app in a WebView, covered by the startup splash until the first page is ready. */
class MainActivity : ComponentActivity() {
    /**
     * Every internal-or-external decision, the origin given to payments and the start URL come
     * from this one policy, built from the build-time APP_URL.
     */
    private val urls = AppUrlPolicy(BuildConfig.APP_URL)
    private lateinit var webView: WebView
    /**
     * Becomes null once the splash is detached, which turns removeSplashWhenReady, onResume and
     * onPause into no-ops for it.
     */
    private var splash: StartupSplashView? = null
    /**
     * Set by the first finished page and never cleared; the splash's own timer is the other half
     * of the removal condition.
     */
    private var pageFinished = false
    private lateinit var analytics: NativeAnalyticsBridge
    private lateinit var billing: StoreBillingBridge
    private lateinit var googleSignIn: GoogleSignInController
    private lateinit var otp: OtpConsentController
    private lateinit var payment: PaymentTabController
    private lateinit var speech: SpeechRecognitionController
    /**
     * Both launchers are fields because activity-result launchers must be registered before the
     * activity starts; their callbacks only fire after a launch, by which time onCreate has
     * assigned speech and otp.
     */
    private val audioPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        speech.onAudioPermissionResult(it)
    }
    private val otpConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        otp.onConsentResult(it.resultCode, it.data)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // JavaScript is required for the page bridge and for evaluateJavascript replies to run.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        analytics = NativeAnalyticsBridge((application as TorritiaApplication).nativeAnalytics)
        // Billing answers through reply (id, result, error), while sign-in, OTP and speech get the
        // raw send together with isTrustedPage.
        billing = StoreBillingBridge(this, ::reply)
        googleSignIn = GoogleSignInController(this, ::send, ::isTrustedPage)
        otp = OtpConsentController(this, ::send, ::isTrustedPage) { otpConsent.launch(it) }
        // The loader lets the payment controller put a page, such as the receipt, into this
        // WebView.
        payment = PaymentTabController(this, urls.origin) { webView.loadUrl(it) }
        // Restored right after construction so a payment pending before recreation still blocks a
        // new one.
        payment.restoreState(savedInstanceState)
        speech = SpeechRecognitionController(this, ::send, ::isTrustedPage) {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        // A JavaScript interface is injected on the next page load, so it is added before the
        // first loadUrl.
        webView.addJavascriptInterface(pageBridge, "TorritiaAndroid")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning false lets the WebView load the internal URL itself.
                if (urls.isInternal(url)) return false
                // Outside the app, only what the policy allows is handed to another app.
                if (urls.canOpenExternally(url, request.hasGesture())) {
                    try {
                        // A URL with no app to handle it is dropped silently by the empty catch.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: ActivityNotFoundException) {
                    }
                }
                // True for every non-internal URL keeps it out of the WebView, whether or not
                // another app took it.
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Each new page configures analytics afresh.
                analytics.disable()
                // Every started URL is offered to payments; a receipt URL clears the pending
                // payment.
                url?.let(payment::onReceiptOpened)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs for every page, but after the splash is gone removeSplashWhenReady returns
                // at once.
                pageFinished = true
                removeSplashWhenReady()
            }
        }

        val startupSplash = StartupSplashView(this)
        // Whichever of the page finish and the minimum time comes last is the call that removes
        // the splash.
        startupSplash.onMinimumDisplayComplete = { removeSplashWhenReady() }
        splash = startupSplash
        setContentView(
            FrameLayout(this).apply {
                addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Added after the WebView, so it is drawn above it.
                addView(startupSplash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        )

        PushNotifications.createChannel(this)
        if (BuildConfig.FCM_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered during onCreate, before the activity starts; the answer is ignored.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // The intent's data URL is passed in; a non-internal one falls back to the app root.
        webView.loadUrl(urls.initialUrl(intent.dataString))
    }

    override fun onResume() {
        super.onResume()
        // The splash timer runs only between onResume and onPause, so paused time does not count
        // toward its minimum.
        splash?.start()
    }

    override fun onPause() {
        splash?.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The pending payment is written so restoreState can bring it back in the next instance.
        payment.saveState(outState)
    }

    override fun onStop() {
        // In the background an OTP wait with no consent prompt open is cancelled and a running
        // speech session is aborted.
        otp.onBackground()
        speech.onBackground()
        super.onStop()
    }

    override fun onDestroy() {
        billing.close()
        googleSignIn.release()
        otp.release()
        speech.release()
        webView.destroy()
        super.onDestroy()
    }

    private val pageBridge = object {
        // JavaScript interface methods run on a WebView background thread, so the message is moved
        // to the UI thread, where the controllers and webView.url are used.
        @JavascriptInterface
        fun postMessage(message: String) {
            runOnUiThread { onPageMessage(message) }
        }
    }

    /** Messages are dropped unless they are JSON objects from an internal page. */
    private fun onPageMessage(message: String) {
        // Anything that is not a JSON object, such as an array, throws here and gets no answer.
        val request = try {
            JSONObject(message)
        } catch (_: JSONException) {
            return
        }
        if (!isTrustedPage()) return
        // A type that is missing or not a JSON string drops the message.
        val type = request.opt("type") as? String ?: return
        // optString gives "" when sessionId is absent.
        val sessionId = request.optString("sessionId")
        when (type) {
            "speech.start" -> speech.start(sessionId)
            "speech.stop" -> speech.stop(sessionId)
            "speech.abort" -> speech.abort(sessionId)
            else -> (request.opt("id") as? String)?.let { handleRequest(it, type, request) }
        }
    }

    private fun handleRequest(id: String, type: String, request: JSONObject) {
        when (type) {
            "analytics.configure", "analytics.screen" -> reply(id, analytics.handle(request), null)
            "billing.products", "billing.purchase", "billing.consume", "billing.restore" ->
                billing.handle(id, request)
            "google.signIn" -> googleSignIn.signIn(id, request.optString("clientId"))
            "google.cancel" -> googleSignIn.cancel(id)
            "otp.start" -> otp.start(id)
            "otp.cancel" -> otp.cancel(id)
            "payment.open" -> {
                // optInt gives 0 for a missing invoiceId; a null error means the tab opened,
                // answered with an empty result object.
                val error = payment.open(request.optString("url"), request.optInt("invoiceId"))
                reply(id, if (error == null) JSONObject() else null, error)
            }
        }
    }

    private fun isTrustedPage() = urls.isInternal(webView.url)

    private fun send(message: JSONObject) {
        // The JSON text of the message is also a valid JavaScript object literal, so it is spliced
        // in as the call's argument, e.g.
        // window.torritiaAndroidReceive({"id":"p1","ok":true,"result":{}});.
        webView.evaluateJavascript("window.torritiaAndroidReceive($message);", null)
    }

    private fun reply(id: String, result: JSONObject?, error: String?) {
        val response = JSONObject().put("id", id).put("ok", error == null)
        // A failure becomes an object with a code, e.g. reply("p2", null, "payment_busy") sends
        // {"id":"p2","ok":false,"error":{"code":"payment_busy"}}; a null result on success is
        // dropped by JSONObject.put.
        if (error == null) response.put("result", result) else response.put("error", JSONObject().put("code", error))
        send(response)
    }

    private fun removeSplashWhenReady() {
        val current = splash ?: return
        // Both conditions must hold, so the earlier of the two events returns here and the later
        // one removes the splash.
        if (!pageFinished || !current.hasMetMinimumDisplay()) return
        splash = null
        // Detaching releases the splash and its video.
        (current.parent as? ViewGroup)?.removeView(current)
    }
}
