/*
 * Adapts Firebase Analytics to NativeAnalyticsSink. Construction starts with collection off, every
 * ad consent type denied and no user id. It also attaches platform, channel and build version
 * parameters to every event. Collection stays off until setCollectionEnabled(true), which also
 * sets the channel user property. recordScreen logs screen views under one fixed screen class.
 */
package com.torritia.app

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

internal class FirebaseNativeAnalytics(context: Context) : NativeAnalyticsSink {
    private val analytics = FirebaseAnalytics.getInstance(context)
    private val distributionChannel = BuildConfig.DISTRIBUTION_CHANNEL
    override val available = true

    init {
        // Collection is switched off first, so nothing is sent until the owner calls
        // setCollectionEnabled(true).
        analytics.setAnalyticsCollectionEnabled(false)
        analytics.setConsent(
            mapOf(
                FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
                FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED
            )
        )
        analytics.setUserId(null)
        // These parameters go on every event. Version name and code come from BuildConfig, not read
        // from the package.
        analytics.setDefaultEventParameters(
            Bundle().apply {
                putString("client_kind", "android")
                putString("distribution_channel", distributionChannel)
                putString("app_version", BuildConfig.VERSION_NAME)
                putLong("app_version_code", BuildConfig.VERSION_CODE.toLong())
            }
        )
    }

    override fun setCollectionEnabled(enabled: Boolean) {
        analytics.setAnalyticsCollectionEnabled(enabled)
        // Disabling does not clear this property, and it is set again on each enable.
        if (enabled) analytics.setUserProperty("distribution_channel", distributionChannel)
    }

    override fun recordScreen(screenName: String) {
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
                // Every screen reports this same class, so screens differ only by name.
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, "TorritiaWebView")
            }
        )
    }
}
