package com.torritia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
    return controller
}

internal fun MainActivity.webView(): WebView = findAll(window.decorView).filterIsInstance<WebView>().single()

internal fun MainActivity.splash(): StartupSplashView? =
    findAll(window.decorView).filterIsInstance<StartupSplashView>().singleOrNull()

private fun findAll(view: android.view.View): List<android.view.View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { findAll(group.getChildAt(it)) }
    } ?: emptyList())
