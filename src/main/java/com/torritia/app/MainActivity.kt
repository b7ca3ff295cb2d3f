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
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/** Hosts the web app in a WebView, covered by the startup splash until the first page is ready. */
class MainActivity : ComponentActivity() {
    private val urls = AppUrlPolicy(BuildConfig.APP_URL)
    private lateinit var webView: WebView
    private var splash: StartupSplashView? = null
    private var pageFinished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (urls.isInternal(url)) return false
                // Outside the app, only what the policy allows is handed to another app.
                if (urls.canOpenExternally(url, request.hasGesture())) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: ActivityNotFoundException) {
                    }
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                pageFinished = true
                removeSplashWhenReady()
            }
        }

        val startupSplash = StartupSplashView(this)
        startupSplash.onMinimumDisplayComplete = { removeSplashWhenReady() }
        splash = startupSplash
        setContentView(
            FrameLayout(this).apply {
                addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                addView(startupSplash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        )

        PushNotifications.createChannel(this)
        if (BuildConfig.FCM_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        webView.loadUrl(urls.initialUrl(intent.dataString))
    }

    override fun onResume() {
        super.onResume()
        splash?.start()
    }

    override fun onPause() {
        splash?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    private fun removeSplashWhenReady() {
        val current = splash ?: return
        if (!pageFinished || !current.hasMetMinimumDisplay()) return
        splash = null
        // Detaching releases the splash and its video.
        (current.parent as? ViewGroup)?.removeView(current)
    }
}
