package com.torritia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Starts the app as the launcher (or a VIEW intent) does, with its window shown as on a device. */
internal fun launchApp(data: String? = null): ActivityController<MainActivity> {
    val intent = if (data == null) {
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(data))
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val viewRoot = controller.get().window.decorView.javaClass.getMethod("getViewRootImpl")
        .invoke(controller.get().window.decorView)
    viewRoot.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(viewRoot, true)
    shadowOf(Looper.getMainLooper()).idle()
    // The notification permission prompt is not what the tests look for.
    shadowOf(controller.get()).clearNextStartedActivities()
    return controller
}

internal fun MainActivity.webView(): WebView = findAll(window.decorView).filterIsInstance<WebView>().single()

internal fun MainActivity.splash(): StartupSplashView? =
    findAll(window.decorView).filterIsInstance<StartupSplashView>().singleOrNull()

private fun findAll(view: android.view.View): List<android.view.View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { findAll(group.getChildAt(it)) }
    } ?: emptyList())

/** Keeps every script the app evaluates, where Robolectric's WebView shadow keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Posts a message as the page does, through the WebView's JavaScript interface. */
internal fun MainActivity.post(message: String) {
    val bridge = shadowOf(webView()).getJavascriptInterface("TorritiaAndroid")
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
}

/** Everything sent to the page so far, each as the JSON it was given. */
internal fun MainActivity.received(): List<JSONObject> =
    (Shadow.extract(webView()) as RecordingWebView).scripts.map {
        assertTrue(it.startsWith("window.torritiaAndroidReceive("))
        JSONObject(it.substringAfter('(').substringBeforeLast(')'))
    }
